/*
 * Callback contract for receivers of ServerEvent objects.
 */
package event;

public interface ServerEventListener {
	public void onEvent(ServerEvent evt);
}
