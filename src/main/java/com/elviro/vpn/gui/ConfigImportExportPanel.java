/*
 * Packs client settings into one archive and restores them, driven by two buttons. Export first
 * has the login dialog save its settings. It then asks for a target name that defaults to a
 * generated id, forces a .cfg suffix and adds the client properties file and the default entry.
 * Import unpacks a chosen archive into the working directory, has the login dialog reload its
 * settings, refreshes three settings panels and then resets SSL state. Both buttons reach these
 * static methods through actionPerformed by action command.
 */
package com.elviro.vpn.gui;

import app.access.AccessListPanel;
import util.compress.ZipUtil;
import app.i18n.LocalizedMessages;
import app.net2.SslSocketProvider;

import com.elviro.common.ThreadUtils;
import com.elviro.common.ui.BasePanel;
import com.elviro.common.ui.FileDialogs;
import com.elviro.vpn.common.SslConfig;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Panel to import and export configuration profile
 *
 */
public class ConfigImportExportPanel extends BasePanel {

	private JButton exportButton = new JButton();
	private JButton importButton = new JButton();

	private static File dbFile = null;

	private JList importList = null;

	public ConfigImportExportPanel() {
		super();
		buildLayout();

	}

	/**
	 * Builds the layout for this panel.
	 */
	@Override
	public void buildLayout() {
		super.buildLayout();
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
				
		panel.add(importButton, constraints);
		importButton.setText(LocalizedMessages.getGlobalString("import"));
		importButton.addActionListener(this);
		// These command strings must match the ones compared in actionPerformed, or the click does
		// nothing.
		importButton.setActionCommand("import");
		// The export button goes into the next column of the same row.
		constraints.gridx ++;
		
		panel.add(exportButton, constraints);
		exportButton.setText(LocalizedMessages.getGlobalString("export"));
		exportButton.addActionListener(this);
		exportButton.setActionCommand("export");

	}

	/**
	 * The list of ./db entries is built only on the first call; later calls see importList already
	 * set and return null.
	 */
	private JScrollPane createImportListPane() {
		JScrollPane fileScrollPane = null;
		if (importList == null) {
			File file = new File("./db");
			file.listFiles();

			importList = new JList(file.listFiles());

			importList.setName("Import List");
			// Lets the user pick one contiguous range of files.
			importList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

			fileScrollPane = new JScrollPane(importList);

		}

		return fileScrollPane;
	}

	private static void exportConfig() {
		// Saving first means the archive holds the settings as they are now, not the last saved
		// copy.
		LoginDialog.getInstance(MainFrame.getInstance()).saveSettings();

		// Ask for the archive file to export to
		ZipUtil zutil = new ZipUtil(true);

		// A null result means the dialog was cancelled.
		String zipFile = FileDialogs.showDialog(FileDialog.SAVE, ".cfg", "VPN-X_Client_Setting_" + ThreadUtils.generateId(11), LocalizedMessages.getGlobalString("export"));
		if (zipFile == null)
			return;

		// Example: "backup" becomes "backup.cfg", while "backup.cfg" is left as is.
		if (!zipFile.endsWith(".cfg")) {
			zipFile += ".cfg";
		}

		zutil.zip(zipFile, "config_client.properties");
		zutil.zip(zipFile, "default");

		// Called once, after both entries have been added.
		zutil.finish();
	}

	public static void importConfig(String zipFile) {
		if (zipFile == null) {
			zipFile = FileDialogs.showDialog(FileDialog.LOAD, ".cfg", null, LocalizedMessages.getGlobalString("import"));
		}

		if (zipFile == null)
			return;

		ZipUtil zutil = new ZipUtil(false);
		// Files are extracted into the working directory, the same place export reads them from,
		// so the reload below sees the imported copies.
		zutil.unzip(zipFile, "./");
		LoginDialog.getInstance(MainFrame.getInstance()).loadSettings(true);
		
		//refresh the display
		ProxySettingsPanel.getInstance().refresh();
		GeneralSettingsPanel.getInstance().refresh();
		AccessListPanel.getInstance().refresh();
		
		// SSL is reset after the settings reload so it starts from the imported configuration.
		SslConfig.reinitJavaSsl();
		SslSocketProvider.getInstance().reset();
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// actionCommand is an inherited field read after the base handler runs; it is compared
		// with the commands set in buildLayout.
		super.actionPerformed(e);

		if (actionCommand.equals("export")) {
			exportConfig();
		} else if (actionCommand.equals("import")) {
			// Passing null makes importConfig ask the user for the archive.
			importConfig(null);
		}

	}

}
