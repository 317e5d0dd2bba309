/*
 * Shared integer constants: a packet size limit and a header offset, three connection states, five
 * mode codes and two continuation codes.
 */
package app.net2;

public abstract interface UdpConstants {

	public static final int MAX_PACKET_SIZE = 1600;
	public static final int HEADER_OFFSET = 50;

	public static final int STATE_IDLE = 0, STATE_ACTIVE = 1, STATE_CLOSED = 2;

	public static final int MODE_NONE = 0, MODE_ONE = 1, MODE_TWO = 2, MODE_THREE = 3,
			MODE_FOUR = 4;

	public static final int CODE_CONTINUE = 100, CODE_SWITCH = 101;
}
