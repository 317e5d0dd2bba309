package chat;

/**
 * Chat Message on the Network, any implement of this interface can get the message through the method onMessage
 */
public interface MessageListener
{
	/**
	 * peersString is the message's target list: ";"-separated names, or "*" for everyone.
	 */
	void onMessage(String message,String peersString);
}
