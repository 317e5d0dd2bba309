package ipc;

/**
 * Receives the line sent to the running instance by another one.
 */
public interface MessageHandler {
   /**
    * Runs on the listener thread. The line is null if the sender closed without sending one.
    */
   public void onMessage(String message);
}
