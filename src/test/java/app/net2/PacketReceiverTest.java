/*
 * Writes ten lines to b.txt, starts PacketReceiver.receiveToFile in a thread, runs
 * UdpFileSender.main, and expects a.txt to hold exactly those bytes; a.txt is deleted first.
 */
package app.net2;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PacketReceiverTest {

    @Test
    public void udpFileSenderSendsBTxtThatReceiveToFileWritesAsATxt() throws Exception {
        File a = new File("a.txt"), b = new File("b.txt");
        a.delete();
        byte[] text = "The quick brown fox jumps over the lazy dog.\n".repeat(10).getBytes();
        Files.write(b.toPath(), text);
        Thread receiver = new Thread(new Runnable() {
            public void run() {
                PacketReceiver.receiveToFile(new String[0]);
            }
        });
        receiver.start();
        Thread.sleep(300);
        UdpFileSender.main(new String[0]);
        receiver.join(5000);
        assertArrayEquals(text, Files.readAllBytes(a.toPath()));
    }
}
