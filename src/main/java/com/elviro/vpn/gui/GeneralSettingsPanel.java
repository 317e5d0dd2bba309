/*
 * Swing panel for general options: starting with Windows, automatic login, running as a Windows
 * service, interface language, hiding blocked peers, chat window flashing and update notices.
 * Values come from ConfigProperties, from the Windows Run registry key opened in the constructor,
 * and from the service tool and sc commands that report or change service state. buildLayout adds
 * only the rows that suit the platform and the client or server mode. refresh loads each box from
 * those sources, and onOk writes them back: it switches the locale, edits registry entries and
 * changes service start types. The static service checks need no panel instance.
 */
package com.elviro.vpn.gui;

import app.i18n.LocaleInfo;
import app.i18n.LocalizedMessages;

import app.logging.LogConfig;

import app.peer.PeerTablePanel;

import app.util.ProcessRunner;

import com.elviro.common.ExtendedProperties;
import com.elviro.common.PlatformUtils;
import com.elviro.common.nativetool.windows.RegistryOperator;
import com.elviro.common.nativetool.windows.RegistryException;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;

import gui.chat.ChatPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class GeneralSettingsPanel extends OkCancelPanel {
	private static Logger logger = LogConfig.getLogger(GeneralSettingsPanel.class);
	private static GeneralSettingsPanel instance = null;
	/**
	 * Run key whose values vpnxserver and vpnxclient hold the launch command for server and client
	 * mode.
	 */
	private String runKeyPath = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run";
	/**
	 * Stays null off Windows or when opening the key throws RegistryException.
	 */
	private RegistryOperator registry;
	private JCheckBox startWithWindowsBox = new JCheckBox();
	private JCheckBox autoLoginBox = new JCheckBox();
	private JCheckBox registerServiceBox = new JCheckBox();
	private JCheckBox flashPublicBox = new JCheckBox();
	private JCheckBox flashPrivateBox = new JCheckBox();
	private JCheckBox updateNotificationBox = new JCheckBox();
	private JCheckBox hideBlockedPeersBox = new JCheckBox();
	private JComboBox languageCombo = null;
	/**
	 * Maps each language display name shown in the combo to its Locale; it is filled by
	 * getLanguageCombo and read by onOk.
	 */
	private Hashtable localeByName = new Hashtable();
	/**
	 * Locale in effect when the combo was built. onOk updates it after a switch and uses it to
	 * tell whether the selection changed.
	 */
	private Locale currentLocale = null;
	
	public static GeneralSettingsPanel getInstance() {
		if (instance==null) {
			instance = new GeneralSettingsPanel();
		}
		return instance;
	}
	
	private GeneralSettingsPanel() {
		// The key is opened before buildLayout and refresh because refresh reads the startup
		// entries from it.
		if (PlatformUtils.isWindows()) {
			try {
				registry = new RegistryOperator(runKeyPath, true);
			} catch (RegistryException e) {
				logger.error("Open windows register error!"+e.getLocalizedMessage());
			}
		}
		buildLayout();
		cancelButton.setVisible(false);
		okButton.setText(LocalizedMessages.getGlobalString("apply"));
		
		refresh();
	}
	
	@Override
	public void buildLayout() {
		// Set before the base layout is built so the base method sees this position.
		position = BorderLayout.NORTH;
		super.buildLayout();
		
		constraints.fill = GridBagConstraints.HORIZONTAL;

		//startWithWindows
		if (PlatformUtils.isWindows()) {
			panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "startWithWindows")), constraints);
			constraints.gridx++;
			panel.add(startWithWindowsBox, constraints);		
		}
		
		//autoLogin
		if (PlatformUtils.isLinux()) {
			
		}
		constraints.gridy++;
		constraints.gridx = 0;
		// The automatic login row appears only in client mode, though refresh loads the box in
		// both modes.
		if (ClientState.getInstance().isClientMode()) {
			panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "autoLogin")), constraints);
			constraints.gridx++;
			panel.add(autoLoginBox, constraints);
		}
		
		//registerAsWindowsService
		constraints.gridy++;
		constraints.gridx = 0;
		if (PlatformUtils.isWindows()) {
			// The server always qualifies for the service row, while a client qualifies only when
			// config/clientservice.conf exists; both also need initTapProvider() to return true.
			// For example, a client without that file has isServer false and gets no service row.
			boolean isServer = true;
			if(ClientState.getInstance().isClientMode()) {
				isServer = false;
				if(hasClientServiceConfig()) {
					isServer = true;
				}
			}
			if(isServer && ConfigProperties.initTapProvider())
			{
				panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "registerAsWindowsService")), constraints);		
				constraints.gridx++;
				panel.add(registerServiceBox, constraints);		
			}
		}
		
		//language
		constraints.gridy++;
		constraints.gridx = 0;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("language")), constraints);
		constraints.gridx++;
		panel.add(getLanguageCombo(), constraints);		
		
		//hide blocked peers
		constraints.gridy++;
		constraints.gridx = 0;
		panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "hideBlockedPeers")), constraints);
		constraints.gridx++;
		panel.add(hideBlockedPeersBox, constraints);		
			
		// The flash rows are Windows only, matching refresh and onOk, which load and save them
		// only there.
		if (PlatformUtils.isWindows()) {
			constraints.gridy++;
			constraints.gridx = 0;
			panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "flashPublicChatWindow")), constraints);
			constraints.gridx++;
			panel.add(flashPublicBox, constraints);		
			
			//flash private chat window
			constraints.gridy++;
			constraints.gridx = 0;
			panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "flashPrivateChatWindow")), constraints);
			constraints.gridx++;
			panel.add(flashPrivateBox, constraints);		
		}
		
		//update notification
		constraints.gridy++;
		constraints.gridx = 0;
		panel.add(new JLabel(LocalizedMessages.getBundleString("update", "updateNotification")), constraints);
		constraints.gridx++;
		panel.add(updateNotificationBox, constraints);

		// Makes startup with Windows and service registration exclusive: checking either one
		// clears the other, and checking the service box also checks automatic login. A clear made
		// by code fires the other listener with a deselect, and a deselect does nothing.
		if (PlatformUtils.isWindows()) {
			startWithWindowsBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if(((JCheckBox)e.getSource()).isSelected()) {	//uncheck register as service
						registerServiceBox.setSelected(false);
					}
				}
			});
			registerServiceBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if(((JCheckBox)e.getSource()).isSelected()) {	//uncheck start with windows, check auto login
						startWithWindowsBox.setSelected(false);
						autoLoginBox.setSelected(true);
					}
				}
			});
		}

	}
	
	@Override
	public void refresh() {
		// Wraps the config properties to read booleans with string defaults, used below for
		// hideBlockedPeers and autoLogin.
		ExtendedProperties props = new ExtendedProperties(ConfigProperties.getProperties());
		
		//startWithWindows
		if (PlatformUtils.isWindows()) {
			String str = "";
			try {
				// Server mode reads vpnxserver and client mode reads vpnxclient; with no registry
				// the empty default stays. The box is checked when the stored value is non-empty.
				if (registry != null && !ClientState.getInstance().isClientMode()) {
					str = registry.load("vpnxserver", "");
				}else if (registry != null) {
					str = registry.load("vpnxclient", "");
				}
			} catch (RegistryException e) {
				logger.error(e);
			}
			startWithWindowsBox.setSelected(str.length()>0);

			// The defaults differ: public flashing off, private flashing on, update notification
			// on. The two flash options are loaded and saved only on Windows.
			flashPublicBox.setSelected(ConfigProperties.getBoolean("enableFlashPublicChatWindow", false));
			flashPrivateBox.setSelected(ConfigProperties.getBoolean("enableFlashPrivateChatWindow", true));

		}
		//autoLogin
		if (PlatformUtils.isLinux()) {
			
		}
		updateNotificationBox.setSelected(ConfigProperties.getBoolean("enableUpdateNotification", true));
		hideBlockedPeersBox.setSelected(props.getBoolean("hideBlockedPeers", "false"));
		// Pushes the loaded hide flag into ClientState at once through setOptionB, before apply is
		// pressed.
		ClientState.getInstance().setOptionB(hideBlockedPeersBox.isSelected());
		autoLoginBox.setSelected(props.getBoolean("autoLogin", "false"));
		
		//registerAsWindowsService
		if (PlatformUtils.isWindows()) {
			// On old Windows versions the box reflects whether the service tool reports the
			// service as installed; on newer ones, whether its start type is automatic. The mode
			// picks the server or the client service.
			if (PlatformUtils.isOldWindows()) {
				if (!ClientState.getInstance().isClientMode()) {
					if (isServerServiceInstalled())
						registerServiceBox.setSelected(true);
					else
						registerServiceBox.setSelected(false);
				}else {
					if (isClientServiceInstalled())
						registerServiceBox.setSelected(true);
					else
						registerServiceBox.setSelected(false);
				}
			}else {
				if (!ClientState.getInstance().isClientMode()) {
					if (isServerServiceRunning())
						registerServiceBox.setSelected(true);
					else
						registerServiceBox.setSelected(false);
				}else {
					if (isClientServiceRunning())
						registerServiceBox.setSelected(true);
					else
						registerServiceBox.setSelected(false);
				}			
			}
		}	
	}
	
	/**
	 * Returns true only on Windows, and only when the vpnxserver start type equals 2.
	 */
	public static boolean isServerServiceRunning() {
		if (!PlatformUtils.isWindows()) return false;

		// start type 2 means automatic start
		return (2 ==
			com.elviro.common.ServiceUtil.getStartType("vpnxserver"));
	}

	/**
	 * Runs the service tool query on config/service.conf and reports installed when its output
	 * contains "is installed." after the first character.
	 */
	public static boolean isServerServiceInstalled() {
		if (!PlatformUtils.isWindows()) return false;
		
		StringBuffer cmd = new StringBuffer();
		cmd.append("jstool.exe -q config/service.conf");
		String res = ProcessRunner.execute(cmd.toString(), false);
		if(res.indexOf("is installed.") > 0) return true;
		else return false;
	}
	
	public static boolean isClientServiceRunning() {
		if (!PlatformUtils.isWindows()) return false;

		// Without the client config file the start type is never queried and the result is false.
		if(!hasClientServiceConfig()) return false;
		
		// start type 2 means automatic start
		return (2 ==
			com.elviro.common.ServiceUtil.getStartType("vpnxclient"));
	}
	
	public static boolean isClientServiceInstalled() {
		if (!PlatformUtils.isWindows()) return false;

		if(!hasClientServiceConfig()) return false;
		
		StringBuffer cmd = new StringBuffer();
		cmd.append("jstool.exe -q config/clientservice.conf");
		String res = ProcessRunner.execute(cmd.toString(), false);
		if(res.indexOf("is installed.") > 0) return true;
		else return false;		
	}	
	
	/**
	 * Checks only that the file exists, relative to the working directory.
	 */
	public static boolean hasClientServiceConfig() { 
		File cf = new File("config/clientservice.conf");
		
		if(!cf.exists()) return false;
		else return true;
	}
	
	/**
	 * The combo is built on the first call, made from buildLayout, and later calls return the same
	 * combo. Locales are sorted by LocaleInfo's natural order. A display name is both the combo
	 * item and the map key, so two locales with the same name keep only the later one in the map.
	 */
	public JComboBox getLanguageCombo() {
		if (languageCombo == null) {
			languageCombo = new JComboBox();
			
			// determine available languages
			LocaleInfo[] locales = LocaleInfo.ofLocales(LocalizedMessages.listLocales());
			Arrays.sort(locales);
			// populate combo box
			for (int i = 0; i < locales.length; i++) {
				languageCombo.addItem(locales[i].getDisplayName());
				localeByName.put(locales[i].getDisplayName(), locales[i].getLocale());
			}
			
			// Selection works only when the current Locale's display name exactly matches a listed
			// LocaleInfo name; otherwise the first item stays selected.
			currentLocale = LocalizedMessages.getCurrentLocale();
			// determine which one should be selected initially
			String locale = currentLocale.getDisplayName();
			languageCombo.setSelectedItem(locale);
		}
		return languageCombo;
	}

	@Override
	protected void onOk() {
		
		// switch locale to new selection
		Locale newLocale = (Locale) localeByName.get(languageCombo.getSelectedItem());

		if (!newLocale.equals(currentLocale)) {
			Locale.setDefault(newLocale);
			LocalizedMessages.saveLocaleSettings();
			JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getGlobalString("languageActive"),
					LocalizedMessages.getGlobalString("message"), JOptionPane.INFORMATION_MESSAGE);
			currentLocale = newLocale;
		}

		//change between hide/show blocked peers
		ClientState.getInstance().setOptionB(hideBlockedPeersBox.isSelected());
		PeerTablePanel.getInstance().refresh();
		ConfigProperties.setBoolean("hideBlockedPeers", ClientState.getInstance().isOptionB());
		
		//start with windows
		if (PlatformUtils.isWindows()) {
			try {
				//quoted path of the executable in the working directory
				String curDir = System.getProperty("user.dir");
				String regValue = "\"" + curDir + "\\vpn-x.exe\"";
				
				// When both boxes are checked, the startup entry wins: the service box is cleared
				// here, so the service branch below takes the demand-start path.
				if (startWithWindowsBox.isSelected()) {
					registerServiceBox.setSelected(false);
				}
				if (startWithWindowsBox.isSelected()) {
					if (!ClientState.getInstance().isClientMode())
						registry.save("vpnxserver", regValue+" servermode");
					else {
						registry.save("vpnxclient", regValue);
					}
				}else {
					// Clearing the box removes the entry only for the current mode.
					if (!ClientState.getInstance().isClientMode())
						registry.erase("vpnxserver");
					else {
						registry.erase("vpnxclient");
					}
				}
				
			} catch (RegistryException e) {
				logger.debug(e, e);
			}
			
			// Each flash option is set both in the ChatPanel static flag, which takes effect at
			// once, and in the saved config.
			if (flashPrivateBox.isSelected()) {
				 ChatPanel.flashPrivateWindow = true;
				 ConfigProperties.setBoolean("enableFlashPrivateChatWindow", true);
			}else {
				ChatPanel.flashPrivateWindow = false;
				 ConfigProperties.setBoolean("enableFlashPrivateChatWindow", false);
			}
			
			if (flashPublicBox.isSelected()) {
				 ChatPanel.flashPublicWindow = true;
				 ConfigProperties.setBoolean("enableFlashPublicChatWindow", true);
			}else {
				ChatPanel.flashPublicWindow = false;
				 ConfigProperties.setBoolean("enableFlashPublicChatWindow", false);
			}
			
		}
	
		// Update notification is saved on every platform.
		ConfigProperties.setBoolean("enableUpdateNotification", updateNotificationBox.isSelected());
		//auto login
		if (PlatformUtils.isLinux()) {
			
		}
		// In client mode on Windows, registering installs the client service with the service
		// tool, sets it to start automatically with sc, turns on savepassword and autoLogin, and
		// erases the vpnxclient startup entry. Unregistering only sets the start type to demand,
		// leaving the service installed. The uninstall command string is passed to
		// ClientState.removeRoute when registering and to addRoute when not.
		if (ClientState.getInstance().isClientMode()) {
			if (PlatformUtils.isWindows()) {
				String cfgFile = "jstool.exe -r config/clientservice.conf";
				
				if(registerServiceBox.isSelected()) {
					// Checking the box here means the autoLogin value written at the end of this
					// branch is true as well.
					autoLoginBox.setSelected(true);
					com.elviro.common.ServiceUtil.enableUi0Detect();
					
					ConfigProperties.setBoolean("savepassword", true);
					ConfigProperties.setBoolean("autoLogin", true);
					ProcessRunner.execute("jstool.exe -i config/clientservice.conf", false);
					ProcessRunner.execute(ProcessRunner.nativeToolsPath() + "sc config VPNXCLIENT start= auto", false);
					ClientState.getInstance().removeRoute(cfgFile);
					
					try {
						registry.erase("vpnxclient");
					} catch (RegistryException e) {
						logger.debug(e, e);
					}						
				}else {
					ProcessRunner.execute(ProcessRunner.nativeToolsPath() + "sc config VPNXCLIENT start= demand", false);
					ClientState.getInstance().addRoute(cfgFile);
				}
			}
		
			// Auto login is saved only in client mode, as the text true or false, which refresh
			// reads back with props.getBoolean.
			if (autoLoginBox.isSelected())
				ConfigProperties.setString("autoLogin", "true");
			else
				ConfigProperties.setString("autoLogin", "false");
		}else {
			// Server mode follows the same steps for the server service but does not touch the
			// auto login or savepassword settings.
			if (PlatformUtils.isWindows()) {
				String cfgFile = "jstool.exe -r config/service.conf";
				
				if(registerServiceBox.isSelected()) {
					com.elviro.common.ServiceUtil.enableUi0Detect();
					ProcessRunner.execute("jstool.exe -i config/service.conf", false);
					ProcessRunner.execute(ProcessRunner.nativeToolsPath() + "sc config VPNXSERVER start= auto", false);
					ClientState.getInstance().removeRoute(cfgFile);
					
					try {
						registry.erase("vpnxserver");
					} catch (RegistryException e) {
						logger.debug(e, e);	
					}						
				}else {
					ProcessRunner.execute(ProcessRunner.nativeToolsPath() + "sc config VPNXSERVER start= demand", false);
					ClientState.getInstance().addRoute(cfgFile);
				}
			}
		}
	}
}
