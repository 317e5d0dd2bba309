package com.elviro.vpn.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.DdnsUpdater;

import java.awt.Component;
import java.awt.Container;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/**
 * The DDNS tab saves what is typed into config_server.properties (the password as ENC:) and leaves
 * the DDNS poll task idle, so its next poll updates with the new settings.
 */
public class DdnsSettingsPanelTest {

	static List<Component> find(Container c, Class<?> type, List<Component> out) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				out.add(child);
			else if (child instanceof Container)
				find((Container) child, type, out);
		}
		return out;
	}

	@After
	public void clientMode() {
		ClientState.getInstance().setMode(1);
		ConfigProperties.reload();
	}

	@Test
	public void applySavesSettingsWithEncryptedPasswordForThePollTask() throws Exception {
		ClientState.getInstance().setMode(0);
		ConfigProperties.reload();
		DdnsSettingsPanel panel = DdnsSettingsPanel.getInstance();
		((JCheckBox) find(panel, JCheckBox.class, new ArrayList<Component>()).get(0)).setSelected(true);
		List<Component> f = find(panel, JTextField.class, new ArrayList<Component>());
		((JTextField) f.get(0)).setText("home.example.net");
		((JTextField) f.get(1)).setText("alice");
		((JTextField) f.get(2)).setText(" s3cret ");
		DdnsUpdater.getInstance().setIdle(false);
		panel.onOk();

		Properties saved = new Properties();
		FileInputStream in = new FileInputStream("config_server.properties");
		saved.load(in);
		in.close();
		assertEquals("true", saved.getProperty("ddnsEnable"));
		assertEquals("home.example.net", saved.getProperty("ddnsHostname"));
		assertEquals("alice", saved.getProperty("ddnsUsername"));
		String pw = saved.getProperty("ddnspassword");
		assertTrue(pw.startsWith("ENC:"));
		assertFalse(pw.contains("s3cret"));
		assertEquals("s3cret", ConfigProperties.getEncryptedString("ddnspassword", ""));
		assertTrue(DdnsUpdater.getInstance().isIdle());

		panel.refresh();
		assertEquals("s3cret", ((JTextField) f.get(2)).getText());
	}
}
