/*
 * Starts EchoServer in a daemon thread, runs DatagramEchoTest as a child JVM until its output
 * shows one echoed reply, and then checks framing on TCP port 26000. There a frame made of a
 * 4-byte big-endian length and an 11-byte body is sent in three pieces and read back whole.
 */
package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

public class EchoServerTest {

    @Test
    public void echoServerAnswersDatagramEchoTestAndFramesSplitAcrossReads() throws Exception {
        Thread server = new Thread(new Runnable() {
            public void run() {
                EchoServer.runServer(new String[0]);
            }
        });
        server.setDaemon(true);
        server.start();
        // A fixed pause gives the server time to bind its ports; there is no readiness signal.
        Thread.sleep(500);

        // DatagramEchoTest.main in its own JVM, as the program runs it; it sends forever
        Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "app.net2.DatagramEchoTest").redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String line;
            boolean echoed = false;
            // Reads the child's merged output until the expected echo line appears; readLine
            // returning null means the child ended first, which fails the assertion.
            while (!echoed && (line = out.readLine()) != null) {
                echoed = line.equals("Get from Server:/127.0.0.1/26000: Java Source and Support:1:");
            }
            assertTrue("no echo came back", echoed);
        } finally {
            // destroy is required because the child never stops by itself.
            client.destroy();
        }

        // a frame whose length prefix and body each arrive in two reads is put together
        try (Socket s = new Socket("127.0.0.1", 26000)) {
            OutputStream o = s.getOutputStream();
            byte[] frame = { 0, 0, 0, 11, 'h', 'e', 'l', 'l', 'o', ' ', 'w', 'o', 'r', 'l', 'd' };
            // Pieces 0-2, 2-6 and 6-15 split the length prefix in two and start the body inside
            // the second piece; the pause after each flush makes separate reads on the server
            // likely.
            for (int[] part : new int[][] { { 0, 2 }, { 2, 6 }, { 6, 15 } }) {
                o.write(frame, part[0], part[1] - part[0]);
                o.flush();
                Thread.sleep(200);
            }
            // The 5-second timeout turns a missing echo into a failure instead of a hang.
            s.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] echo = new byte[in.readInt()];
            in.readFully(echo);
            assertEquals("hello world", new String(echo));
        }
    }
}
