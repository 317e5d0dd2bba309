/*
 * Runs Version.main with both standard streams captured and checks the printed sample comparisons:
 * two exact compareTo lines, the last two lines of output, and an empty error stream.
 */
package com.elviro.update.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionMainTest {

	@Test
	public void mainPrintsSampleOrderingsWithoutAsymmetry() {
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			Version.main(new String[0]);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		String text = out.toString();
		assertEquals("", err.toString());
		assertTrue(text.contains("11.9.compareTo(1.99) = 10\n"));
		assertTrue(text.contains("3.1.0 alpha.compareTo(3.1.0) = -5\n"));
		assertTrue(text.endsWith("-3\n2\n"));
	}
}
