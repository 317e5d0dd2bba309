/*
 * Holds two integer flag values: zero means clear and one means set.
 */
package app.net2;

public class ModeFlags {

	public static final int FLAG_CLEAR = 0, FLAG_SET = 1;
}
