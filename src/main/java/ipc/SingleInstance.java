/*
 * Lets one process claim a local TCP port so that later launches can detect it and pass it one
 * line of text. tryAcquire starts a background listener thread and waits until that thread reports
 * through the shared listenerStatus whether it bound the port. While the port is bound, the
 * listener accepts connections and keeps only those whose remote address contains 127.0.0.1. For
 * each kept connection it reads one line and hands it to the registered MessageHandler.
 * sendMessage is the client side and connects to the port stored by tryAcquire; close ends the
 * listener.
 */
package ipc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class SingleInstance {
   /**
    * Set only by tryAcquire, and sendMessage connects to it, so it stays 0 unless tryAcquire has
    * run without the disableSI property.
    */
   private static int                    port            = 0;
   /**
    * 0 while the listener is starting, 1 once the port is bound, -1 if binding failed; volatile so
    * the polling loop in tryAcquire sees the listener thread's write.
    */
   private static volatile int           listenerStatus  = 0;
   private static ServerSocket           serverSocket;

   private static MessageHandler         messageHandler  = null;

   public static boolean tryAcquire(int listenPort) {
      if (System.getProperty("disableSI") != null) {
         return true;
      }
      port = listenPort;
      new InstanceListener().start();
      // Polls every 10 ms until the listener leaves state 0; an interrupt is ignored and polling
      // goes on.
      while (true) {
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
         }
         if (listenerStatus != 0) {
            break;
         }
      }
      if (listenerStatus == 1) {
         return true;
      }
      return false;
   }
   private static class InstanceListener extends Thread {
      @Override
      public void run() {
         Socket clientSocket;
         try {

            SingleInstance.serverSocket = new ServerSocket(port);

            SingleInstance.listenerStatus = 1;
            while (true) {
               clientSocket = null;
               try {
                  clientSocket = serverSocket.accept();
                  // only connections from the local host are served
                  if (clientSocket.getRemoteSocketAddress().toString().indexOf(
                        "127.0.0.1") < 0) {
                     clientSocket.close();
                     continue;
                  }
                  BufferedReader in = new BufferedReader(new InputStreamReader(
                        clientSocket.getInputStream()));
                  PrintWriter out = new PrintWriter(clientSocket.getOutputStream(),
                        true);
                  String inputLine;
                  // readLine returns null if the peer closes without sending a line, and that null
                  // is passed to the handler unchanged.
                  inputLine = in.readLine();
                  if (messageHandler != null) {
                     messageHandler.onMessage(inputLine);
                  }

                  out.close();
                  in.close();

                  clientSocket.close();

               } catch (RuntimeException e) {
                  e.printStackTrace();
               } catch (IOException e) {
                  // close() makes accept fail with an IOException; this check turns that into the
                  // thread's exit instead of a printed error.
                  if (serverSocket.isClosed()) {
                     return;
                  }
                  e.printStackTrace();
               } finally {
                  if (clientSocket != null) {
                     try {
                        clientSocket.close();
                     } catch (IOException e) {
                     }
                  }
               }
            }
         } catch (IOException e) {
            listenerStatus = -1;
            System.err
                  .println("There is another instance is running.Please check.The instance port is :"
                        + port);
            return;
         }
      }
   }
   public static void close() {
      if (serverSocket != null) {
         try {
            serverSocket.close();
         } catch (IOException e) {
         }
      }
   }
   public static void onExit() {
   }
   public static void sendMessage(String message) {
      Socket echoSocket;
      try {
         echoSocket = new Socket("127.0.0.1", port);
         BufferedReader in = new BufferedReader(new InputStreamReader(
               echoSocket.getInputStream()));
         PrintWriter out = new PrintWriter(echoSocket.getOutputStream(), true);
         out.println(message);
         out.close();
         in.close();
         echoSocket.close();
      } catch (UnknownHostException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }
   public static MessageHandler getMessageHandler() {
      return messageHandler;
   }
   public static void setMessageHandler(MessageHandler messageHandler) {
      SingleInstance.messageHandler = messageHandler;
   }

}
