/*
 * Runs a loopback demo in which one UdpSimulator transport is handed to two tasks on a shared
 * executor. The sender task builds a numbered text datagram addressed to the fixed host and port
 * and sends one about every second. The receiver task blocks on the same transport and prints each
 * datagram's source and text. Both tasks loop forever and only print I/O errors, so nothing in
 * this class ends the program.
 */
package app.net2;

import app.pool.TaskExecutor;
import app.pool.TaskExecutors;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class DatagramEchoTest {

  /**
   * Destination of every sent datagram: host is resolved once in SenderTask's constructor, and
   * port is read each time a packet is built.
   */
  static String host = "127.0.0.1";
  static int port = 26000;
  /**
   * Executor shared by both tasks; the static block below creates it at class load, before main
   * runs.
   */
  static TaskExecutor udpSocket = null;
  static {
    udpSocket = TaskExecutors.create("UDPSend");
  }
  public static void main(String[] args) {

    try {
      new DatagramEchoTest().start();

    }
    catch (Exception ex) {
      System.err.println(ex);
      System.exit(0);

    }

  }

  /**
   * Both tasks get the same UdpSimulator instance, so sends and receives go through one transport
   * object.
   */
  public void start() {
    try {
      UdpSimulator datagramSocket = new UdpSimulator();

      udpSocket.execute(new SenderTask(datagramSocket));

      udpSocket.execute(new ReceiverTask(datagramSocket));
    }
    catch (SocketException ex) {
      ex.printStackTrace();
    }
    catch (Exception ex1) {
      ex1.printStackTrace();
    }
  }

  protected class SenderTask implements Runnable {
    PacketTransport socket = null;
    InetAddress address = null;

    public SenderTask(PacketTransport socket) {
      this.socket = socket;
      try {
        address = InetAddress.getByName(host);
      }
      catch (UnknownHostException ex) {
        ex.printStackTrace();
      }
    }

    public void run() {
      // The counter is embedded in each payload, so the first packet reads "...:0:", the next
      // "...:1:", and the payload grows by a byte each time the number gains a digit.
      int i = 0;
      byte[] out = new byte[15000];

      while (true) {
        try {

          // getBytes uses the platform default charset, and the array is exactly the text's
          // length.
          byte[] data = ("Java Source and Support" + ":" + i++ +
                         ":").getBytes();

          DatagramPacket datagramPacket = new DatagramPacket(data, data.length,
              address, port);
          // Prints only the payload size in bytes, not its text.
          System.out.println("" + data.length);
          socket.send(datagramPacket);
          byte[] recv_out = new byte[2048];
          DatagramPacket dp = new DatagramPacket(recv_out, 2048);

          try {
            // The pause sets the rate to about one packet per second; an interrupt is printed and
            // the loop carries on.
            Thread.sleep(1000);
          }
          catch (InterruptedException ex1) {
            ex1.printStackTrace();
          }
        }
        catch (IOException ex) {
          ex.printStackTrace();

        }
      }

    }
  }

  protected class ReceiverTask implements Runnable {
    PacketTransport socket = null;
    InetAddress address = null;

    public ReceiverTask(PacketTransport peer) {
      this.socket = peer;
    }

    public void run() {
      while (true) {
        try {
          // A new 2048-byte packet on each pass, so every receive starts from the full capacity
          // rather than a length left by the previous datagram.
          DatagramPacket dp = new DatagramPacket(new byte[2048], 2048);
          socket.receive(dp);
          // Decodes only the received span (offset and length), not the whole buffer, using the
          // default charset.
          String s = new String(dp.getData(), dp.getOffset(), dp.getLength());
          System.out.println("Get from Server:" + dp.getAddress() + "/" +
                             dp.getPort() + ": " + s);
        }
        catch (IOException ex) {
          ex.printStackTrace();

        }
      }
    }
  }
}
