/*
 * Checked I/O exception raised when a read stops before the expected number of bytes has arrived.
 */
package app.net2;

import java.io.IOException;

public class IncompleteReadException extends IOException {

	public IncompleteReadException(String s) {
		super(s);
	}
}
