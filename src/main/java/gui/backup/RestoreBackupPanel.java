package gui.backup;

import app.i18n.LocalizedMessages;
import app.persistence.DataAccess;

import com.elviro.common.ui.BasePanel;
import com.elviro.common.ui.FileDialogs;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.gui.MainFrame;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import util.compress.ZipUtil;

/**
 * Server backup/restore tab. A backup is a .bck ZIP archive of config_server.properties, the
 * default/ directory and the db/ database; a restore unpacks one into the working directory, the
 * way ConfigImportExportPanel does it for the client's .cfg.
 */
public class RestoreBackupPanel extends BasePanel {

	private static RestoreBackupPanel instance = null;

	private JButton backupButton = new JButton();
	private JButton restoreButton = new JButton();

	public static RestoreBackupPanel getInstance() {
		if (instance == null)
			instance = new RestoreBackupPanel();
		return instance;
	}

	private RestoreBackupPanel() {
		super();
		buildLayout();
	}

	@Override
	public void buildLayout() {
		super.buildLayout();
		panel.add(backupButton, constraints);
		backupButton.setText(LocalizedMessages.getGlobalString("backup"));
		backupButton.addActionListener(this);
		backupButton.setActionCommand("backup");
		constraints.gridx++;

		panel.add(restoreButton, constraints);
		restoreButton.setText(LocalizedMessages.getGlobalString("restore"));
		restoreButton.addActionListener(this);
		restoreButton.setActionCommand("restore");
	}

	/**
	 * Writes the archive. CHECKPOINT first makes the database files hold every committed change.
	 */
	public static void backup(String bckFile) {
		DataAccess.executeSql("CHECKPOINT");
		ZipUtil zutil = new ZipUtil(true);
		zutil.zip(bckFile, "config_server.properties");
		zutil.zip(bckFile, "default");
		zutil.zip(bckFile, "db");
		zutil.finish();
	}

	/**
	 * Closes the database (its files are replaced), unpacks the archive into the working directory
	 * and reloads the settings. The restored database is opened by the next start.
	 */
	public static void restore(String bckFile) {
		DataAccess.executeSql("SHUTDOWN");
		new ZipUtil(false).unzip(bckFile, "./");
		ConfigProperties.reload();
	}

	/**
	 * Restores a .bck (asks for one when null) after a confirmation, then ends the program so
	 * that the service starts again on the restored state.
	 */
	public static void doRestore(String bckFile) {
		if (bckFile == null)
			bckFile = FileDialogs.showDialog(FileDialog.LOAD, ".bck", null,
					LocalizedMessages.getGlobalString("restore"));
		if (bckFile == null)
			return;
		if (JOptionPane.showConfirmDialog(MainFrame.instance,
				LocalizedMessages.getBundleString("vpn", "restoreWarning"),
				LocalizedMessages.getGlobalString("confirm"),
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		restore(bckFile);
		JOptionPane.showMessageDialog(MainFrame.instance,
				LocalizedMessages.getBundleString("vpn", "restoreDone"));
		MainFrame.exitApplication(0, true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (actionCommand.equals("backup")) {
			String bckFile = FileDialogs.showDialog(FileDialog.SAVE, ".bck", "VPN-X_Server_Backup_"
					+ new SimpleDateFormat("yyyyMMdd").format(new Date()),
					LocalizedMessages.getGlobalString("backup"));
			if (bckFile == null)
				return;
			if (!bckFile.endsWith(".bck"))
				bckFile += ".bck";
			backup(bckFile);
			JOptionPane.showMessageDialog(MainFrame.instance,
					LocalizedMessages.getBundleString("vpn", "backupDone") + " " + bckFile);
		}
		else if (actionCommand.equals("restore")) {
			doRestore(null);
		}
	}
}
