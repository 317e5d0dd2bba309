/*
 * Checks `isRootPath` for "/" and "." first. It then captures `System.out` while `main` runs and
 * expects it to print only "false", restoring the old stream even if `main` throws.
 */
package fileutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FileUtilsTest {

	@Test
	public void mainPrintsWhetherCDriveIsARootAndRootsAreFound() {
		assertTrue(FileUtils.isRootPath("/"));
		assertFalse(FileUtils.isRootPath("."));
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			FileUtils.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("false", out.toString().trim());
	}
}
