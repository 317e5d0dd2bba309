/*
 * Builds two sibling folders holding an identical text file, a same-length text file with
 * different bytes, and a package archive whose single entry differs by name. It then runs
 * DirectoryDiff over them with both standard streams captured. The test expects compare() to
 * return true and nothing on the error stream. The report must name the changed file and each
 * archive entry missing from the other side, and must not name the identical file.
 */
package app.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryDiffTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsFilesAndArchiveEntriesThatDiffer() throws Exception {
		File a = tmp.newFolder("old"), b = tmp.newFolder("new");
		ErrorReporterTest.write(new File(a, "same.txt"), "x");
		ErrorReporterTest.write(new File(b, "same.txt"), "x");
		ErrorReporterTest.write(new File(a, "b.txt"), "one");
		ErrorReporterTest.write(new File(b, "b.txt"), "two");
		ErrorReporterTest.makePackage(new File(a, "lib.jar"), "1", "2", null, "gone.txt", "g");
		ErrorReporterTest.makePackage(new File(b, "lib.jar"), "1", "2", null, "added.txt", "a");
		// The original streams are kept so the finally block can restore them even when compare()
		// throws; otherwise later output in this JVM would go into these buffers.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream(), errors = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		System.setErr(new PrintStream(errors, true));
		try {
			assertTrue(new DirectoryDiff(a, b).compare());
		}
		finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Two files of the same name are no error of kind.
		assertEquals("", errors.toString());
		String s = captured.toString();
		// "one" and "two" are both three bytes, which is why the expected message speaks of the
		// same length rather than a size difference.
		assertTrue(s, s.contains("same length, but different content for " + new File(a, "b.txt").getAbsolutePath()));
		assertTrue(s, s.contains("gone.txt is not found in " + new File(b, "lib.jar").getAbsolutePath()));
		assertTrue(s, s.contains("added.txt is not found in " + new File(a, "lib.jar").getAbsolutePath()));
		assertTrue(s, !s.contains("different content for " + new File(a, "same.txt").getAbsolutePath()));
	}
}
