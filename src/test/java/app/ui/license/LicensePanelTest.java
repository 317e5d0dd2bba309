package app.ui.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.license.LicenseManager;

import com.elviro.vpn.common.ClientState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/**
 * The server's licence tab with no licence installed, and a .lic file installed through it: the
 * file is copied as license_key.lic and the check stays in force.
 */
public class LicensePanelTest {

	static List<JTextField> fields(Container c, List<JTextField> out) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField)
				out.add((JTextField) child);
			else if (child instanceof Container)
				fields((Container) child, out);
		}
		return out;
	}

	@After
	public void clientMode() {
		ClientState.getInstance().setMode(1);
	}

	@Test
	public void unlicensedStateStaysAfterInstallingAFile() throws Exception {
		ClientState.getInstance().setMode(0);
		LicensePanel panel = LicensePanel.getInstance();
		// licence type, user name, e-mail, phone, concurrent users, expiry
		List<JTextField> f = fields(panel, new ArrayList<JTextField>());
		assertEquals("0", f.get(4).getText());
		assertEquals(Color.RED, f.get(5).getForeground());

		File lic = File.createTempFile("guiserver", ".lic");
		Files.write(lic.toPath(), "not a licence".getBytes());
		panel.installLicense(lic);
		assertTrue(new File("license_key.lic").exists());
		assertFalse(LicenseManager.getInstance().isValid());
		assertEquals(1, LicenseManager.getInstance().getLicense().getSeats());
		assertEquals(Color.RED, f.get(5).getForeground());
		new File("license_key.lic").delete();
		lic.delete();
	}
}
