/*
 * Exercises UpdatePanel's update check against a local manifest file, FileBackedMap's persisted
 * icon cache, and UpdateSitePanel's download-and-install path. Fixtures from ErrorReporterTest
 * write version files, build install directories and update packages, and close dialogs once
 * before the class runs. waitFor polls each condition because checks and downloads finish on other
 * threads.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.update.FileBackedMap;
import app.update.UpdateEntry;
import app.update.UpdateLink;
import app.updater.Downloader;
import app.updater.ErrorReporter;
import app.updater.ErrorReporterTest;

import com.elviro.update.UpdateListener;
import com.elviro.update.UpdateNotifier;
import com.elviro.update.type.Version;
import com.elviro.vpn.common.ConfigProperties;

import java.awt.Color;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import logredirect.LogRedirector;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdatePanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void closeDialogs() {
		ErrorReporterTest.closeDialogs();
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 s, then evaluates the condition once more, so a
	 * success that comes late still passes.
	 */
	static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++)
			Thread.sleep(50);
		assertTrue(what, done.call());
	}

	@Test
	public void checkListsTheUpdateForTheInstalledVersion() throws Exception {
		// The installed version 1.0.0 makes only the manifest entry starting from 1.0.0 apply; the
		// 0.9 entry must be skipped.
		ErrorReporterTest.write(new File("version.txt"), "version=1.0.0\n");
		File icon = tmp.newFile("site.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", icon);
		File manifest = tmp.newFile("updates.xml");
		Files.write(manifest.toPath(), ("<updates><announcement>news</announcement>"
				+ "<update from=\"0.9\" to=\"0.9.1\"><address url=\"http://127.0.0.1/a.up\"/></update>"
				+ "<update from=\"1.0.0\" to=\"1.0.1\" size=\"10\"><releaseNote>notes</releaseNote>"
				+ "<icon url=\"" + icon.toURI() + "\" hyperlink=\"http://127.0.0.1/\"/>"
				+ "<address url=\"http://127.0.0.1/b.up\">site</address></update></updates>").getBytes("UTF-8"));
		// The first site is not a URL, so the check has to go on to the manifest file to find the
		// update.
		ConfigProperties.setString("updateSites", "not a url," + manifest.toURI());
		final UpdatePanel panel = UpdatePanel.getInstance();
		final List<Boolean> onEventThread = new ArrayList<Boolean>();
		// The notifier listener and the container listener both record whether they ran on the
		// event thread; the expected [true, true] means one notification and one added component,
		// each on that thread.
		UpdateListener listener = message -> onEventThread.add(SwingUtilities.isEventDispatchThread());
		UpdateNotifier.getInstance().addListener(listener);
		panel.rightPanel.addContainerListener(new ContainerAdapter() {
			public void componentAdded(ContainerEvent e) {
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}
		});
		try {
			panel.checkForUpdate();
			// Exactly one selected item shows that the 0.9 entry was left out.
			waitFor("update listed", () -> panel.selectedItems.size() == 1);
			waitFor("site icon shown", () -> panel.rightPanel.getComponentCount() == 1);
		}
		finally {
			UpdateNotifier.getInstance().removeListener(listener);
		}
		// The panel is changed on the event thread only, and so are the listeners told.
		assertEquals("[true, true]", onEventThread.toString());
		UpdatePanel2 item = (UpdatePanel2) panel.selectedItems.get(0);
		assertTrue(item.headerPanel.isAncestorOf(item.serversCheckBox));
		assertTrue(item.headerPanel.isAncestorOf(item.descriptionCheckBox));
		assertEquals(Color.blue, item.headerLabel.getForeground());
		assertTrue(item.headerLabel.getText(), item.headerLabel.getText().startsWith("1.0.0 upgrades to 1.0.1"));
		assertTrue(panel.messageLabel.getText(), panel.messageLabel.getText().startsWith("An update is available (1.0.1)"));
		assertEquals(new File(System.getProperty("user.dir")), panel.installDir);
	}

	@Test
	public void iconCacheReadsBackOnlyTheKindsOfObjectItStores() throws Exception {
		String name = "UpdatePanelTest" + System.nanoTime();
		FileBackedMap cache = FileBackedMap.getInstance(name);
		cache.putValue("icon", new ImageIcon(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)));
		cache.putValue("map", new HashMap<String, String>());
		FileBackedMap.instances.remove(name); // read by a new instance, as in the next run
		cache = FileBackedMap.getInstance(name);
		try {
			// The ImageIcon comes back through a new instance with its width intact.
			assertEquals(4, ((ImageIcon) cache.loadObject("icon")).getIconWidth());
			// A HashMap was stored, yet loadObject gives null for it.
			assertNull(cache.loadObject("map"));
		}
		finally {
			// clear in finally drops the uniquely named cache's entries whatever the assertions
			// do.
			cache.clear();
		}
	}

	@Test
	public void downloadAndUpgradeChecksThePackageThenInstallsIt() throws Exception {
		final File dir = ErrorReporterTest.installDir(tmp.newFolder("inst"), "1.0.0");
		File up = ErrorReporterTest.makePackage(tmp.newFile("u.up"), "1.0.0", "1.0.1", null, "hello.txt", "new");
		UpdateEntry entry = new UpdateEntry();
		entry.size = up.length();
		// This value cannot be the MD5 of the package, so the first download is refused.
		entry.checksum = "0123";
		UpdateLink link = new UpdateLink();
		link.linkUrl = up.toURI().toURL();
		link.owner = entry;
		UpdatePanel.getInstance().installDir = dir;
		ErrorReporter.interactive = false;
		UpdateSitePanel site = new UpdateSitePanel();
		site.setUpdate(link);

		final List<String> lines = new ArrayList<String>();
		// Progress output is captured into lines so the refusal message can be awaited; finally
		// uninstalls the capture.
		LogRedirector.install(new ErrorReporterTest.ProgressListenerAdapter(lines));
		try {
			site.onDownload(null); // wrong checksum: nothing is installed
			waitFor("install refused", () -> lines.contains("ERROR: The installation is cancelled."));
		}
		finally {
			LogRedirector.install(null);
		}
		// After the refusal the install directory still reports 1.0.0 and no downloaded file is
		// left.
		assertEquals("1.0.0", new Version(dir).version);
		assertFalse(Downloader.current().getTargetFile().exists());

		// MD5 of the package as 32 hex digits; %032x pads with zeros, so a digest with leading
		// zero bits keeps its full length.
		entry.checksum = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(up.toPath()))));
		site.onDownload(null);
		// The version in dir reads 1.0.1 once the package is applied, and hello.txt then holds the
		// package's content.
		waitFor("installed", () -> "1.0.1".equals(new Version(dir).version));
		assertEquals("new", ErrorReporterTest.read(new File(dir, "hello.txt")));
		// The downloaded package is removed, so it does not remain after the test.
		Downloader.current().getTargetFile().delete();
	}
}
