/*
 * Builds the modal login window of a VPN client, shared as a single instance: a grid form for
 * server host, port, user, password, protocol, encryption and compression, a save-password box,
 * and Register, Network proxy, Login and Cancel buttons, over a split pane whose lower side holds
 * a config import/export panel. Stored settings fill the form when it is built and are written
 * back on login or registration. Login runs on a worker thread: doLogin fills the local PeerInfo,
 * sets the ClientState status to 0 and calls VPNGui.init, then waitForLoginResult polls that
 * status until it changes or 15 s pass. The text fields and combo boxes must exist before doLogin,
 * loadSettings or saveSettings touch them, which getFormPanel makes sure of by creating them
 * through their getters before it calls loadSettings.
 */
package com.elviro.vpn.gui;

import app.i18n.LocalizedMessages;

import app.logging.LogConfig;

import com.elviro.common.DelimitedProperties;
import com.elviro.common.ThreadUtils;
import com.elviro.common.ui.ClosableDialog;
import com.elviro.common.ui.ProgressPanel;
import com.elviro.common.ui.RangeDocument;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.PeerHeartbeat;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.JOptionPane;

import dnd.FileDropTarget;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class LoginDialog extends javax.swing.JDialog {

	private javax.swing.JPanel formPanel = null;

	private javax.swing.JLabel label = null;

	private javax.swing.JTextField hostField = null;
	private javax.swing.JTextField portField = null;

	private javax.swing.JTextField userField = null;

	private javax.swing.JPasswordField passwordField = null;

	private javax.swing.JButton cancelButton = null;

	private javax.swing.JButton loginButton = null;
	
	private javax.swing.JButton networkProxyButton = null;
	
	private javax.swing.JButton registerButton = null;

	private javax.swing.JComboBox protocolBox = null;

	private javax.swing.JCheckBox savePasswordBox = null;

	/**
	 * Unlike the other widgets this one is created when the dialog is constructed; getFormPanel
	 * adds it to the form and gives it a single "auto" entry.
	 */
	private javax.swing.JComboBox encryptionBox = new javax.swing.JComboBox();

	private javax.swing.JComboBox compressionBox = null;

	private javax.swing.JCheckBox extraCheckBox = null;

	/**
	 * Holds the one dialog returned by getInstance; the login worker thread also uses it to
	 * install the progress glass pane.
	 */
	private static LoginDialog instance = null;
	
	public static int counter = 0;

	private static Logger logger = LogConfig.getLogger(LoginDialog.class);
	
	private Frame owner = null;

	/**
	 * The owner frame only matters on the first call; later calls return the existing dialog
	 * whatever frame they pass.
	 */
	public static LoginDialog getInstance(Frame owner) {
		if (instance == null) {
			instance = new LoginDialog(owner);
		}

		return instance;
	}

	/**
	 * Added listeners run beside the built-in one that starts loginAsync, and that login runs on
	 * another thread, so a listener cannot count on the login having finished.
	 */
	public void addLoginListener(ActionListener actionListener) {
		getLoginButton().addActionListener(actionListener);
	}
	
	public void addNetworkProxyListener(ActionListener actionListener) {
		getNetworkProxyButton().addActionListener(actionListener);
	}

	/**
	 * The built-in listener already hides the dialog; listeners added here run as well.
	 */
	public void addCancelListener(ActionListener t) {
		getCancelButton().addActionListener(t);
	}

	private javax.swing.JButton getCancelButton() {
		if (this.cancelButton == null) {
			this.cancelButton = new javax.swing.JButton();
			this.cancelButton.setText(LocalizedMessages.getGlobalString("cancel"));
			this.cancelButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					LoginDialog.this.setVisible(false);
				}
			});
		}

		return this.cancelButton;
	}
	
	private javax.swing.JButton getNetworkProxyButton() {
		if(this.networkProxyButton == null) {
			this.networkProxyButton = new javax.swing.JButton();
			this.networkProxyButton.setText(LocalizedMessages.getBundleString("vpn","networkProxy"));
			this.networkProxyButton.addActionListener(new ActionListener() {
					// Each click builds and refreshes a new ProxySettingsPanel and shows it in a
					// modal dialog, so this handler does not return until that dialog is closed.
					public void actionPerformed(ActionEvent e) {
						ProxySettingsPanel psp = new ProxySettingsPanel();
						psp.refresh();
						
						ClosableDialog d = new ClosableDialog(psp);
						d.setHideOnClose(true);
						d.setSize(518, 315);
						ThreadUtils.centerWindow(d);
						d.setModal(true);
						d.setVisible(true);
					}
			});
		}
		return this.networkProxyButton;
	}
	
	public javax.swing.JButton getRegisterButton(){
		if(this.registerButton == null) {
			this.registerButton = new javax.swing.JButton();
			this.registerButton.setText(LocalizedMessages.getBundleString("vpn","registerNewVPNAccount"));
			this.registerButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Status 5 is set just below, so a second click while a registration
						// dialog is already open does nothing.
						if(ClientState.getInstance().getStatus() == 5) {
							return;
						}
						// doLogin must run before the status is set to 5, because it sets the
						// status to 0 itself and would overwrite an earlier 5. With
						// forRegisterNewAccount it stores host, port and protocol and calls
						// VPNGui.init without waiting for a result.
						doLogin(true);
						ClientState.getInstance().setStatus(5);
						
						ClosableDialog d = new ClosableDialog(RegisterAccountPanel.getInstance());
						RegisterAccountPanel.getInstance().fillServerHost();
						d.setSize(640, 480);
						d.setKeepContent(true);
						d.setModal(true);
						d.setVisible(true);
						d.toFront();
					}
			});
		}
		return this.registerButton;
	}
	
	/**
	 * Called from the loginAsync worker thread; the result is the outcome of a full login,
	 * including the wait for the server's answer.
	 */
	boolean login() {
		return doLogin(false);
	}

	/**
	 * Returns true at once, storing and changing nothing, when the local PeerInfo is already
	 * ready. Otherwise the form is read, settings are stored, the PeerInfo is filled and
	 * VPNGui.init is called. A normal login then waits for the result; a registration returns true
	 * straight after init.
	 */
	private boolean doLogin(boolean forRegisterNewAccount) {
		PeerInfo peerInfo = PeerInfo.getLocalInfo();
		if (peerInfo.isReady()) {
			return true;
		}

		String host = this.hostField.getText().trim();
		// The tooltip is shown only for the default host that loadSettings fills in, and cleared
		// for any other host.
		if(host.equals("vpn-demo.example")) {
			hostField.setToolTipText(LocalizedMessages.getBundleString("vpn","loginVPNHostTip"));			
		}else {
			hostField.setToolTipText("");
		}
		String portString = this.portField.getText().trim();
		// An empty or non-numeric port throws NumberFormatException before anything is stored; on
		// the login path loginAsync catches and logs it.
		int port = Integer.parseInt(portString);
		String username = this.userField.getText().trim();
		String password = String.valueOf(this.passwordField.getPassword());

		// Registration skips this check because it sends an empty user name. Example: user "bob"
		// with a blank password shows the error dialog and returns false, with no settings
		// written.
		if (!forRegisterNewAccount && (username.trim().equals("") || password.trim().equals(""))) {
			JOptionPane.showMessageDialog(null, LocalizedMessages.getGlobalString("shouldInputUserandPassword"), LocalizedMessages.getGlobalString("error"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Settings are stored when a user name was entered, and for a registration, whose service
		// connects to the stored host, port and protocol.
		if (username.length() > 0 || forRegisterNewAccount) {
			ConfigProperties.setString("userName", username);
			ConfigProperties.setString("remoteHost", host);
			ConfigProperties.setString("remotePort", portString);
			// Stored as, for example, "protocol=TCP,port=0"; loadSettings reads the protocol entry
			// back out of this string.
			ConfigProperties.setString("multiListener", "protocol=" + this.protocolBox.getSelectedItem() + ",port=0");
			// The index is stored, not the label: 0 is the "auto" entry and 1 is no compression,
			// matching the order in which loadSettings fills the box.
			ConfigProperties.setString("compressData", this.compressionBox.getSelectedIndex() + "");

			// A registration leaves the stored password keys alone, so an earlier saved password
			// survives it.
			if (!forRegisterNewAccount) {
				if (this.savePasswordBox.isSelected()) {
					// Stored encrypted with PbeCipher; loadSettings decrypts it with the same
					// instance.
					ConfigProperties.setString("password", app.crypto.PbeCipher.getInstance().encrypt(password));
					ConfigProperties.setString("savepassword", "true");
				} else {
					ConfigProperties.setString("password", "");
					ConfigProperties.setString("savepassword", "false");
				}
			}
		}

		if (forRegisterNewAccount) {
			peerInfo.setUserName("");
			peerInfo.setScratch("");
		} else {
			peerInfo.setUserName(username);
			peerInfo.setScratch(password);
		}
		peerInfo.setIfaceName(host);
		peerInfo.setMss(port);

		// Resetting to 0 before init lets waitForLoginResult wait for a change made by this
		// attempt rather than read a value left from an earlier one.
		ClientState.getInstance().setStatus(0);
		
		VPNGui.init();
		if (!forRegisterNewAccount) {
			if (!waitForLoginResult()) {
				return false;
			}

			setVisible(false);

			// After a successful login the typed password stays in the field only if it is being
			// saved.
			if (!this.savePasswordBox.isSelected()) {
				this.passwordField.setText("");
			}
			
			// Unlike the tooltip check above, this comparison ignores case.
			if(this.hostField.getText().trim().equalsIgnoreCase("vpn-demo.example")) {
				JOptionPane.showMessageDialog(MainFrame.getInstance(), LocalizedMessages.getBundleString("vpn","demoMessage"));
			}
		}
		return true;
	}

	private javax.swing.JButton getLoginButton() {
		if (this.loginButton == null) {
			this.loginButton = new javax.swing.JButton();
			this.loginButton.setText(LocalizedMessages.getGlobalString("login"));
			this.loginButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					loginAsync();
				}
			});
		}

		return this.loginButton;
	}

	/**
	 * The login runs on its own thread because waitForLoginResult can sleep for up to 15 s. The
	 * button comes back once the login has finished.
	 */
	private void loginAsync() {
		// Both the Login button and Enter in the password field come here, and a disabled button
		// means a login is already running, so a second start is ignored.
		if (!loginButton.isEnabled()) {
			return;
		}
		loginButton.setEnabled(false);
		Thread loginThread = new Thread(new Runnable() {

			public void run() {
				// The progress glass pane is installed on the single dialog and started before
				// login, which may block for up to 15 s.
				ProgressPanel glassPane = ProgressPanel.getInstance(LocalizedMessages.getGlobalString("login") + "...");
				instance.setGlassPane(glassPane);
				glassPane.start();
				try {
					login();
				} catch (Exception e) {
					logger.error(e, e);
				} finally {
					ProgressPanel.getInstance(LocalizedMessages.getGlobalString("login") + "...").stop();
					// The finally block re-enables the button even when login throws, for example
					// on a bad port, and invokeLater does it on the Swing event thread rather than
					// on this worker.
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							loginButton.setEnabled(true);
						}
					});
				}
			}
		});
		loginThread.start();
	}
	
	/**
	 * Returns true only for status 1. Example: if the status becomes 1 after about 2 s, the loop
	 * ends on the next check and true is returned. An interrupted sleep is swallowed and still
	 * uses up one of the 30 tries.
	 */
	public boolean waitForLoginResult() {
		// polls the client status for up to 30 * 500 ms
		for (int nTry = 0; nTry < 30; nTry++) {
			try {
				Thread.yield();
				Thread.sleep(500);
			} catch (InterruptedException e) {

			}

			if (ClientState.getInstance().getStatus() != 0) {
				break;
			}
		}

		int statusCode = ClientState.getInstance().getStatus();
		if (statusCode == 1) {
			return true;
		}
		// A status still at 0 after all tries counts as a timeout and is stored as 3, which leads
		// to the timeout message below.
		if (statusCode == 0) {
			ClientState.getInstance().setStatus(3);
			statusCode = 3;
		}

		// With auto-login on or a heartbeat relogin under way, and the dialog hidden, nothing is
		// shut down and no dialog appears; only a warning is logged. Example: autoLogin true,
		// dialog hidden, status 3 gives just the warning. False is returned in every case that
		// reaches here.
		boolean isAutoLoginProgress = ConfigProperties.getBoolean("autoLogin", false)
				|| PeerHeartbeat.getInstance().isReloginInProgress();
		if (!(isAutoLoginProgress && !isVisible())) {
			if (statusCode == 3) {
				VpnManager.getInstance().shutdown();
				JOptionPane.showMessageDialog(this, LocalizedMessages.getBundleString("vpn","loginTimeout"), LocalizedMessages.getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
			} else {
				VpnManager.getInstance().shutdown();
			}
		} else {
			logger.warn("Auto login is in progress.If you have waited a long time(5 minutes), we recommend you check your network.");
		}

		return false;
	}

	/**
	 * Private, so the dialog is only reached through getInstance; closing it hides rather than
	 * disposes it, which lets the same instance be shown again.
	 */
	private LoginDialog(Frame owner) {
		super(owner);

		this.owner = owner;
		
		initUI();

		super.firePropertyChange("closable", Boolean.TRUE, Boolean.FALSE);

        setDefaultCloseOperation(javax.swing.JDialog.HIDE_ON_CLOSE);
		pack();
	}

	private void initUI() {
		this.setContentPane(createContentPanel());
		this.setTitle(LocalizedMessages.getGlobalString("login"));
	}
	
	public javax.swing.JPanel createContentPanel() {
		javax.swing.JPanel panel = new javax.swing.JPanel();
		panel.setLayout(new BorderLayout());
		
		javax.swing.JSplitPane splitPane = new javax.swing.JSplitPane();
		splitPane.setLeftComponent(this.getFormPanel());
		splitPane.setRightComponent(new ConfigImportExportPanel());
		splitPane.setDividerSize(10);
		// A location far past the form's height pushes the divider to the bottom, so the
		// import/export panel starts collapsed and the one-touch arrows open it.
		splitPane.setDividerLocation(10000);
		splitPane.setOneTouchExpandable(true);
		splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		
		panel.add(splitPane, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Builds the form once with one reused constraints object: labels go in column 0 and each
	 * field spans columns 1 to 3, one row per setting.
	 */
	private javax.swing.JPanel getFormPanel() {
		if (this.formPanel == null) {
			java.awt.GridBagConstraints formGridConstraints = new java.awt.GridBagConstraints();
			formGridConstraints.gridx = 0;
			formGridConstraints.gridy = 0;
			formGridConstraints.fill = GridBagConstraints.HORIZONTAL;
			formGridConstraints.gridy = 0;
			formGridConstraints.weightx = 1.0;
			formGridConstraints.gridwidth = 1;
			formGridConstraints.gridx = 0;
			formGridConstraints.insets = new Insets(10, 10, 10, 10);

			this.formPanel = new javax.swing.JPanel();
			this.formPanel.setLayout(new GridBagLayout());

			this.label = new javax.swing.JLabel();
			this.label.setText(LocalizedMessages.getBundleString("vpn","vpnServerHost"));
			this.formPanel.add(this.label, formGridConstraints);
			formGridConstraints.gridx++;
			formGridConstraints.gridwidth = 3;
			this.formPanel.add(this.getHostField(), formGridConstraints);

			formGridConstraints.gridx = 0;
			formGridConstraints.gridy++;
			this.label = new javax.swing.JLabel();
			this.label.setText(LocalizedMessages.getBundleString("vpn","vpnServerPort"));
			this.formPanel.add(this.label, formGridConstraints);
			formGridConstraints.gridx++;
			formGridConstraints.gridwidth = 3;
			this.formPanel.add(this.getPortField(), formGridConstraints);

			formGridConstraints.gridy++;
			formGridConstraints.gridx = 0;
			this.label = new javax.swing.JLabel();
			this.label.setText(LocalizedMessages.getGlobalString("userName"));
			this.formPanel.add(this.label, formGridConstraints);
			formGridConstraints.gridx++;
			formGridConstraints.gridwidth = 3;
			this.formPanel.add(this.getUserField(), formGridConstraints);

			formGridConstraints.gridx = 0;
			formGridConstraints.gridy++;
			formGridConstraints.gridwidth = 1;
			this.formPanel.add(new javax.swing.JLabel(LocalizedMessages.getGlobalString("password")), formGridConstraints);
			formGridConstraints.gridx++;
			formGridConstraints.gridwidth = 3;
			this.formPanel.add(this.getPasswordField(), formGridConstraints);

			formGridConstraints.gridx = 0;
			formGridConstraints.gridy++;
			formGridConstraints.gridwidth = 1;
			this.formPanel.add(new javax.swing.JLabel(LocalizedMessages.getGlobalString("protocol")), formGridConstraints);
			formGridConstraints.gridx++;
			formGridConstraints.gridwidth = 3;
			this.formPanel.add(this.getProtocolBox(), formGridConstraints);

			formGridConstraints.gridx = 0;
			formGridConstraints.gridy++;
			formGridConstraints.gridwidth = 1;
			this.formPanel.add(new javax.swing.JLabel(LocalizedMessages.getGlobalString("encryption")), formGridConstraints);
			formGridConstraints.gridx++;
			formGridConstraints.gridwidth = 3;
			this.formPanel.add(this.encryptionBox, formGridConstraints);

			this.encryptionBox.addItem(LocalizedMessages.getGlobalString("auto"));

			formGridConstraints.gridx = 0;
			formGridConstraints.gridy++;
			formGridConstraints.gridwidth = 1;
			this.formPanel.add(new javax.swing.JLabel(LocalizedMessages.getGlobalString("compression")), formGridConstraints);
			formGridConstraints.gridx++;
			formGridConstraints.gridwidth = 3;
			this.formPanel.add(this.getCompressionBox(), formGridConstraints);

			formGridConstraints.gridy++;
			// The save-password box keeps column 1 with a width of 3 on its own row, under the
			// fields.
			this.formPanel.add(getSavePasswordBox(), formGridConstraints);

			// Buttons are placed from column 3 down to 0, so from left to right they read
			// Register, Network proxy, Login, Cancel.
			formGridConstraints.gridx = 3;
			formGridConstraints.gridy++;
			formGridConstraints.gridwidth = 1;
			this.formPanel.add(getCancelButton(), formGridConstraints);
			formGridConstraints.gridx--;
			this.formPanel.add(this.getLoginButton(), formGridConstraints);
			formGridConstraints.gridx--;
			this.formPanel.add(this.getNetworkProxyButton(), formGridConstraints);
			formGridConstraints.gridx--;
			this.formPanel.add(this.getRegisterButton(), formGridConstraints);

			// Runs after every field has been created by the getters above, as loadSettings writes
			// into all of them.
			loadSettings(false);
			
			new FileDropTarget(this, new FileDropTarget.FileDropListener() {
				public void onFilesDropped(File[] files) {
					// Files dropped anywhere on the dialog go to MainFrame.openFiles.
					MainFrame.openFiles(files);
				}			
			});
		}

		return this.formPanel;
	}

	@Override
	public void setVisible(boolean b) {
		// Each showing makes the dialog modal and centres it. The focus request is queued with
		// invokeLater so that it runs once the dialog is on screen, while the modal
		// super.setVisible call blocks.
		if (b) {
			this.setModal(true);
			ThreadUtils.centerWindow(this);
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getPasswordField().requestFocusInWindow();
				}
			});
		}
		super.setVisible(b);
	}

	/**
	 * Writes the same five keys that doLogin stores and leaves both password keys unchanged; a
	 * port that does not parse throws before any key is written.
	 */
	public void saveSettings() {
		String host = this.hostField.getText().trim();
		String portString = this.portField.getText().trim();
		Integer.parseInt(portString);
		String username = this.userField.getText().trim();
		String.valueOf(this.passwordField.getPassword());

		ConfigProperties.setString("userName", username);
		ConfigProperties.setString("remoteHost", host);
		ConfigProperties.setString("remotePort", portString);
		ConfigProperties.setString("multiListener", "protocol=" + this.protocolBox.getSelectedItem() + ",port=0");
		ConfigProperties.setString("compressData", this.compressionBox.getSelectedIndex() + "");
	}

	public void loadSettings(boolean bForceReload) {
		if (bForceReload) {
			ConfigProperties.reload();
		}

		// This only selects the box; a stored "false" leaves it in whatever state it is already
		// in.
		if (ConfigProperties.getStringOrDefault("savepassword", "false").equals("true")) {
			this.savePasswordBox.setSelected(true);
		}

		String tmpString = ConfigProperties.getStringOrDefault("remoteHost", "vpn-demo.example");
		this.hostField.setText(tmpString);
		
		if(tmpString.equals("vpn-demo.example")) {
			hostField.setToolTipText(LocalizedMessages.getBundleString("vpn","loginVPNHostTip"));
		}

		// The new RangeDocument, with bounds 1 and 65534, is installed before setText, so the
		// stored port or the default "25000" goes through it. Every reload installs a fresh
		// document.
		this.portField.setDocument(new RangeDocument(false, 1L, 65534L));
		this.portField.setText(ConfigProperties.getStringOrDefault("remotePort", "25000"));
		this.userField.setText(ConfigProperties.getString("userName"));

		// The stored password is decrypted only when the key exists; a missing key gives an empty
		// field.
		if (ConfigProperties.getBoolean("savepassword", false)) {
			String encryptedPassword = ConfigProperties.getString("password");
			String password = "";
			if (encryptedPassword != null) {
				password = app.crypto.PbeCipher.getInstance().decrypt(encryptedPassword);
			}
			this.passwordField.setText(password);
		} else {
			this.passwordField.setText("");
		}

		this.compressionBox.removeAllItems();
		this.compressionBox.addItem(LocalizedMessages.getGlobalString("auto"));
		this.compressionBox.addItem(LocalizedMessages.getBundleString("vpn","noCompression"));
		// With no stored value the index is 0, the "auto" entry; a stored index other than 0 or 1
		// makes setSelectedIndex throw IllegalArgumentException.
		int compress = ConfigProperties.getInt("compressData", 0);
		this.compressionBox.setSelectedIndex(compress);

		this.protocolBox.removeAllItems();
		this.protocolBox.addItem("UDP");
		// The AES variant of UDP is offered only when the system property enableAES is "true",
		// ignoring case.
		if(System.getProperty("enableAES", "false").equalsIgnoreCase("true")) {
			this.protocolBox.addItem("UDP(AES)");
		}
		this.protocolBox.addItem("TCP");
		this.protocolBox.addItem("TCP(SSL/TLS)");
		// While the box is editable, setSelectedItem accepts a protocol that is not in the list,
		// such as "UDP(AES)" when that entry is absent, so the stored value is still shown. It is
		// locked again straight after, so the user can only pick from the list.
		this.protocolBox.setEditable(true);
		String prot = DelimitedProperties.getString(ConfigProperties.getStringOrDefault("multiListener",
		"protocol=UDP,port=0"), "protocol");
		this.protocolBox.setSelectedItem(prot);
		this.protocolBox.setEditable(false);
	}

	public javax.swing.JTextField getUserField() {
		if (this.userField == null) {
			this.userField = new javax.swing.JTextField();
		}

		return this.userField;
	}

	public javax.swing.JPasswordField getPasswordField() {
		if (this.passwordField == null) {
			this.passwordField = new javax.swing.JPasswordField();
			this.passwordField.addKeyListener(new KeyListener() {

				public void handleKey(KeyEvent e) {
					// Both keyPressed and keyTyped call this, but Swing gives KEY_TYPED events the
					// VK_UNDEFINED key code, so only the key press starts a login; the loginAsync
					// guard would stop a second one in any case.
					boolean enterPressed = e.getKeyCode() == KeyEvent.VK_ENTER;
					if (enterPressed) {
						loginAsync();
					}
				}

				public void keyPressed(KeyEvent e) {
					handleKey(e);
				}

				public void keyReleased(KeyEvent e) {

				}

				public void keyTyped(KeyEvent e) {
					handleKey(e);
				}
			});
		}

		return this.passwordField;
	}

	public javax.swing.JCheckBox getSavePasswordBox() {
		if (this.savePasswordBox == null) {
			this.savePasswordBox = new javax.swing.JCheckBox(LocalizedMessages.getGlobalString("savePassword"));
			this.savePasswordBox.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent ae) {
					if (LoginDialog.this.savePasswordBox.isSelected()) {

					}
				}
			});
		}

		return this.savePasswordBox;
	}

	public javax.swing.JTextField getHostField() {
		if (this.hostField == null) {
			this.hostField = new javax.swing.JTextField();
		}
		return this.hostField;
	}

	public javax.swing.JTextField getPortField() {
		if (this.portField == null) {
			this.portField = new javax.swing.JTextField();
		}
		return this.portField;
	}

	public javax.swing.JComboBox getCompressionBox() {
		if (this.compressionBox == null) {
			this.compressionBox = new javax.swing.JComboBox();
		}

		return this.compressionBox;
	}

	public javax.swing.JComboBox getProtocolBox() {
		if (this.protocolBox == null) {
			this.protocolBox = new javax.swing.JComboBox();
		}

		return this.protocolBox;
	}
}
