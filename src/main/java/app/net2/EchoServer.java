/*
 * Receives datagrams on a transport created with port 26000, prints each one, checks the number
 * after the first colon of its text, and sends the same packet back.
 */
package app.net2;

import java.net.DatagramPacket;

public class EchoServer {

    private static int packetCount = 0;
    private static int expectedCounter = 0;

    /**
     * Parses the second colon-separated field as an int, e.g. "seq:42". On a mismatch it prints
     * both values and resynchronises to the received one, then expects the next value.
     */
    public static void checkCounter(String msg) {
        String[] ss = msg.split(":");
        int value = Integer.parseInt(ss[1]);
        if (expectedCounter != value) {
            System.out.println("expectCounter:" + expectedCounter);
            System.out.println("receivedCounter:" + value);
            expectedCounter = value; // reset
        }
        if ((expectedCounter % 10) == 0) {
            System.out.println("counter:" + expectedCounter);
        }
        ++expectedCounter;
    }

    public static void runServer(String[] args) {
        try {
            PacketTransport socket = new UdpSimulatorNio(26000);
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                socket.receive(dp);
                String msg = new String(dp.getData(), dp.getOffset(), dp.getLength());
                System.out.println("packet:" + dp.getOffset() + "," + dp.getLength());
                System.out.println("Get from client" + dp.getAddress() + "/"
                        + dp.getPort() + ": " + msg);
                try {
                    // A message without a colon or a number throws here. The exception is printed
                    // and the packet is still echoed.
                    checkCounter(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                socket.send(dp);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
