/*
 * Drives ErrorReporter.run as a command-line installer against a throw-away install folder. A
 * package built by makePackage is applied, then "-u" rolls it back, and a package whose
 * from-version does not match is refused. The helpers write and read UTF-8 files and lay out a
 * 1.0.0 install; they are public static so DirectoryDiffTest reuses them. A daemon thread, started
 * once per class, disposes any showing dialog, and the refusal test collects the update log into a
 * list through LogRedirector.
 */
package app.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elviro.update.type.UpdateInfo;
import com.elviro.update.type.Version;

import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import logredirect.LogRedirector;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ErrorReporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** UpdateInfo.error always shows a modal dialog; with a display this closes it. */
	@BeforeClass
	public static void closeDialogs() {
		// Checks every 100 ms for showing dialogs and disposes them, so a modal error dialog
		// cannot block a test; an interrupt ends the loop.
		Thread t = new Thread() {
			public void run() {
				while (true) {
					for (Window w : Window.getWindows())
						if (w instanceof Dialog && w.isShowing())
							w.dispose();
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// As a daemon the endless loop does not keep the JVM alive once the tests finish.
		t.setDaemon(true);
		t.start();
	}

	/** A .up package as the project makes one: files, then UpdateInfo.writeTo. */
	public static File makePackage(File out, String from, String to, String delete, String... files) throws Exception {
		UpdateInfo ui = new UpdateInfo(new Version(from), new Version(to));
		// When not null, delete names one file the package removes from the install, such as
		// obsolete.txt in both tests.
		if (delete != null)
			ui.deleteFiles.add(delete);
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out));
		// files holds name/content pairs: files[i] is an entry name and files[i + 1] its text, so
		// the a.up call yields entries hello.txt and notes/n.txt. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < files.length; i += 2) {
			z.putNextEntry(new ZipEntry(files[i]));
			z.write(files[i + 1].getBytes("UTF-8"));
		}
		// The update description goes into the same open zip stream after all payload entries, and
		// this method does not close that stream itself.
		ui.writeTo(z);
		return out;
	}

	/**
	 * Lays out an install at the given version: version.txt in key=value form, plus hello.txt and
	 * obsolete.txt, the two files the test packages replace or delete.
	 */
	public static File installDir(File dir, String version) throws Exception {
		write(new File(dir, "version.txt"), "version=" + version + "\n");
		write(new File(dir, "hello.txt"), "old");
		write(new File(dir, "obsolete.txt"), "obsolete");
		return dir;
	}

	public static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void manualInstallReplacesFilesAndUninstallGoesBack() throws Exception {
		File dir = installDir(tmp.newFolder("inst"), "1.0.0");
		File up = makePackage(tmp.newFile("a.up"), "1.0.0", "1.0.1", "obsolete.txt", "hello.txt", "new", "notes/n.txt", "notes");
		// interactive is a static flag shared by every run, so it is set before each call.
		ErrorReporter.interactive = false;
		ErrorReporter.run(new String[] { dir.getPath(), up.getPath() });
		assertEquals("1.0.1", new Version(dir).version);
		assertEquals("new", read(new File(dir, "hello.txt")));
		assertEquals("notes", read(new File(dir, "notes/n.txt")));
		assertFalse(new File(dir, "obsolete.txt").exists());

		// "-u" with only the folder undoes the last install: hello.txt and obsolete.txt get their
		// old text back, the added notes/n.txt is removed, and the backup folder ends up empty.
		ErrorReporter.run(new String[] { "-u", dir.getPath() });
		assertEquals("1.0.0", new Version(dir).version);
		assertEquals("old", read(new File(dir, "hello.txt")));
		assertEquals("obsolete", read(new File(dir, "obsolete.txt")));
		assertFalse(new File(dir, "notes/n.txt").exists());
		assertEquals(0, new File(dir, ErrorReporter.BACKUP_DIR).list().length);
	}

	@Test
	public void packageForAnotherVersionIsRefusedAndReportedToTheUpdateLog() throws Exception {
		File dir = installDir(tmp.newFolder("inst"), "1.0.0");
		// The package expects 0.9.0 while the folder holds 1.0.0, so the run must stop before any
		// file is touched, as the assertions after it check.
		File up = makePackage(tmp.newFile("b.up"), "0.9.0", "0.9.1", "obsolete.txt", "hello.txt", "new");
		final List<String> lines = new ArrayList<String>();
		LogRedirector.install(new ProgressListenerAdapter(lines));
		LogRedirector.install(new ProgressListenerAdapter(lines)); // replaces, does not add
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			ErrorReporter.interactive = false;
			ErrorReporter.run(new String[] { dir.getPath(), up.getPath() });
		}
		finally {
			// Restored in finally so the error stream comes back even if run throws.
			System.setErr(err);
			LogRedirector.install(null);
		}
		assertTrue(captured.toString().contains("Sorry, but this upgrade package is design for version 0.9.0."));
		assertEquals("1.0.0", new Version(dir).version);
		assertEquals("old", read(new File(dir, "hello.txt")));
		assertTrue(new File(dir, "obsolete.txt").exists());
		// An empty task run with invokeAndWait returns only after the event queue has handled
		// everything queued before it, so a log line delivered through that queue is in the list
		// before it is checked.
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals("[ERROR: The installation is cancelled.]", lines.toString());
	}

	/**
	 * Records only appendLog messages and ignores the other callbacks, so the final assertion sees
	 * just the log text.
	 */
	public static class ProgressListenerAdapter implements ProgressListener {
		final List<String> lines;

		public ProgressListenerAdapter(List<String> lines) {
			this.lines = lines;
		}

		public void appendLog(String message) {
			lines.add(message);
		}

		public void onStart(String m) {
		}

		public void onFinish(String m) {
		}

		public void onError(String m) {
		}

		public void setProgress(int p, String m) {
		}
	}
}
