/*
 * Edits the proxy type, host, port, credentials and Windows domain, saves them in
 * ConfigProperties, and publishes them as "bird..." JVM system properties. refresh loads the
 * stored values into the fields, decrypting the password, and publishes them. onOk checks that the
 * two password fields match, stores every field with the password encrypted, and publishes again.
 * The type combo controls which fields are editable: none for index 0, all for index 1 with the
 * domain field tied to the checkbox, and all but the domain for index 2. getInstance builds one
 * shared panel and refreshes it.
 */
package com.elviro.vpn.gui;

import app.i18n.LocalizedMessages;

import app.logging.LogConfig;

import app.net2.ProxyTypes;

import app.crypto.PbeCipher;

import com.elviro.common.ui.DocumentFactory;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ConfigProperties;

import userprofile.PersonalInfoPanel;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class ProxySettingsPanel extends OkCancelPanel {

    private static Logger logger = LogConfig.getLogger(ProxySettingsPanel.class);

    private JTextField userNameField = new JTextField();

    private JPasswordField passwordField = new JPasswordField();

    private JPasswordField confirmPasswordField = new JPasswordField();

    private JTextField domainField = new JTextField();

    private JTextField hostField = new JTextField();

    private JTextField portField = new JTextField();

    /**
     * Created lazily by getTypeCombo during buildLayout. Its selected index (0 none, 1 HTTP, 2
     * SOCKS) is the value stored under proxyType.
     */
    private JComboBox typeCombo = null;

    private JCheckBox domainAuthCheckBox = new JCheckBox();

    private static ProxySettingsPanel instance = null;

    /**
     * Return the instance of ProxySettingsPanel.
     * 
     * @return the shared instance
     */
    public static ProxySettingsPanel getInstance() {
        // refresh runs only when the shared instance is first created; panels made through the
        // public constructor start without stored values.
        if (instance == null) {
            instance = new ProxySettingsPanel();
            instance.refresh();
        }
        return instance;
    }

    /**
     * Default construction method.
     * 
     */
    public ProxySettingsPanel() {
        // The base panel's cancel button is hidden and OK is relabelled "apply", so Apply is the
        // only action.
        buildLayout();
        okButton.setText(LocalizedMessages.getGlobalString("apply"));
        cancelButton.setVisible(false);
    }

    /**
     * Build the layout of panel.
     */
    @Override
    public void buildLayout() {
        position = BorderLayout.NORTH;
        super.buildLayout();

        // Each row puts a label in column 0 and its field in column 1; gridx is reset and gridy
        // advanced before each new row.
        panel.add(new JLabel(LocalizedMessages.getBundleString("proxy", "proxyType")), constraints);
        constraints.gridx++;
        panel.add(getTypeCombo(), constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(new JLabel(LocalizedMessages.getBundleString("proxy", "proxyHost")), constraints);
        constraints.gridx++;
        hostField.setDocument(DocumentFactory.createExcludingCharsDocument(100, ",=", true));
        panel.add(hostField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(new JLabel(LocalizedMessages.getBundleString("proxy", "proxyPort")), constraints);
        constraints.gridx++;
        panel.add(portField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(new JLabel(LocalizedMessages.getGlobalString("userName")), constraints);
        constraints.gridx++;
        panel.add(userNameField, constraints);

        JLabel pwLabel = new JLabel(LocalizedMessages.getGlobalString("password"));
        JLabel confirmPwLabel = new JLabel(LocalizedMessages.getGlobalString("confirmPassword"));

        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(pwLabel, constraints);
        constraints.gridx++;
        panel.add(passwordField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(confirmPwLabel, constraints);
        constraints.gridx++;
        panel.add(confirmPasswordField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(new JLabel(LocalizedMessages.getBundleString("proxy", "useWindowsDomainAuth")),
                constraints);
        constraints.gridx++;
        panel.add(domainAuthCheckBox, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(new JLabel(LocalizedMessages.getBundleString("proxy", "domain")), constraints);
        constraints.gridx++;
        panel.add(domainField, constraints);

        // Ticking or clearing the box recomputes editability, so with HTTP selected the domain
        // field follows the checkbox.
        domainAuthCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                JCheckBox checker = (JCheckBox) e.getSource();
                updateFieldStates();
            }
        });
    }

    @Override
    public void refresh() {
        try {
            hostField.setText(ConfigProperties.getStringOrDefault("proxyHost", "127.0.0.1"));
            portField.setText(ConfigProperties.getStringOrDefault("proxyPort", "80"));
            userNameField.setText(ConfigProperties.getStringOrDefault("proxyUserName", "default"));
            String passString = "";
            String ciphertext = ConfigProperties.getStringOrDefault("proxyPassword", "");
            // An empty stored password is left empty rather than passed to decrypt.
            if ((ciphertext != null) && (!ciphertext.equals(""))) {
                passString = PbeCipher.getInstance().decrypt(ciphertext);
            }
            // Both fields get the same text, so a refresh followed by Apply passes the password
            // match check.
            passwordField.setText(passString);
            confirmPasswordField.setText(passString);
            boolean selected = ConfigProperties.getBoolean("useProxyDomain", true);
            domainAuthCheckBox.setSelected(selected);
            domainField.setText(ConfigProperties.getStringOrDefault("proxyDomain",
                    "defaultdomain"));
            // setSelectedIndex fires the item listener when the index changes, which updates
            // editability. A stored index outside 0 to 2 throws IllegalArgumentException, and the
            // catch below then skips the remaining steps.
            typeCombo.setSelectedIndex(ConfigProperties.getInt("proxyType", 0));
            // The priority is read with its default and written back, so the default is stored on
            // the first refresh before it is published.
            String birdProxyAuthPriority = ConfigProperties.getStringOrDefault(
                    "proxyAuthSchemePriority", "NTLM,DIGEST,BASIC");
            ConfigProperties.setString("proxyAuthSchemePriority", birdProxyAuthPriority);
            System.setProperty("birdProxyAuthPriority", birdProxyAuthPriority);
            // Publishes values read again from the configuration, except the password, which comes
            // from the decrypted field text.
            applyProxyProperties(ConfigProperties.getInt("proxyType", 0), ConfigProperties
                    .getStringOrDefault("proxyHost", "127.0.0.1"), ConfigProperties
                    .getStringOrDefault("proxyPort", "80"), ConfigProperties.getStringOrDefault(
                    "proxyUserName", "default"), passwordField.getText(), ConfigProperties
                    .getStringOrDefault("proxyDomain", "defaultdomain"));
        }
        catch (Exception e) {
            logger.error(e, e);
        }
    }

    private void applyProxyProperties(int type, String host, String port, String userName,
            String password, String domain) {
        // The type index becomes a name through ProxyTypes; the other values are copied as given.
        // A null value would make System.setProperty throw NullPointerException.
        System.setProperty("birdProxyType", ProxyTypes.toTypeName(type));
        System.setProperty("birdProxyHost", host);
        System
                .setProperty("birdProxyPort",
                        port);
        System.setProperty("birdProxyUserName", userName);
        System.setProperty("birdProxyPassword", password);
        System.setProperty("birdProxyDomain", domain);
    }

    @Override
    protected void onOk() {
        // Every value is trimmed before saving, so a password with leading or trailing spaces is
        // stored without them.
        String password = passwordField.getText().trim();
        String confirmPassword = confirmPasswordField.getText().trim();
        String host = hostField.getText().trim();
        String port = portField.getText().trim();
        String userName = userNameField.getText().trim();
        String domain = domainField.getText().trim();

        // On a mismatch nothing is stored or published.
        if (!password.equals(confirmPassword.trim())) {
            JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages
                    .getGlobalString("inputPassword"), LocalizedMessages.getGlobalString("error"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        ConfigProperties.setString("proxyUserName", userName);
        ConfigProperties.setString("proxyHost", host);
        ConfigProperties.setString("proxyPort", port);
        // Only the encrypted form is stored; refresh decrypts it.
        ConfigProperties.setString("proxyPassword", PbeCipher.getInstance().encrypt(password));
        ConfigProperties.setString("proxyDomain", domain);
        ConfigProperties.setBoolean("useProxyDomain", domainAuthCheckBox.isSelected());
        // The type is stored as the index string, for example "2" for SOCKS, and read back with
        // getInt.
        ConfigProperties.setString("proxyType", "" + typeCombo.getSelectedIndex());

        // The plain password comes from the local variable, since the configuration now holds only
        // ciphertext.
        applyProxyProperties(ConfigProperties.getInt("proxyType", 0), ConfigProperties
                .getStringOrDefault("proxyHost", "127.0.0.1"), ConfigProperties
                .getStringOrDefault("proxyPort", "80"), ConfigProperties.getStringOrDefault(
                "proxyUserName", "default"), password, ConfigProperties
                .getStringOrDefault("proxyDomain", "defaultdomain"));

        // When Apply is pressed on a panel other than the shared one, the shared panel reloads so
        // it shows the new values.
        if (this != getInstance())
            getInstance().refresh();
    }

    private void updateFieldStates() {
        // Example: selecting SOCKS (index 2) allows editing of host, port and credentials but
        // locks the domain field and checkbox, even if the box is ticked.
        if (typeCombo.getSelectedIndex() == 0) {
            userNameField.setEditable(false);
            passwordField.setEditable(false);
            confirmPasswordField.setEditable(false);
            domainField.setEditable(false);
            hostField.setEditable(false);
            portField.setEditable(false);
            domainAuthCheckBox.setEnabled(false);
        }
        else if (typeCombo.getSelectedIndex() == 1) {
            // HTTP: the domain field is editable only while the checkbox is selected.
            userNameField.setEditable(true);
            passwordField.setEditable(true);
            confirmPasswordField.setEditable(true);
            domainAuthCheckBox.setEnabled(true);
            if (domainAuthCheckBox.isSelected()) {
                domainField.setEditable(true);
            }
            else {
                domainField.setEditable(false);
            }
            hostField.setEditable(true);
            portField.setEditable(true);
        }
        else {
            userNameField.setEditable(true);
            passwordField.setEditable(true);
            confirmPasswordField.setEditable(true);
            domainField.setEditable(false);
            domainAuthCheckBox.setEnabled(false);
            hostField.setEditable(true);
            portField.setEditable(true);
        }
    }

    /**
     * This method initializes typeCombo
     * 
     * @return JComboBox
     */
    public JComboBox getTypeCombo() {
        if (typeCombo == null) {
            // The item order matters because the selected index is what is stored as proxyType.
            typeCombo = new JComboBox();
            typeCombo.addItem(LocalizedMessages.getBundleString("proxy", "noneProxy"));
            typeCombo.addItem("HTTP");
            typeCombo.addItem("SOCKS");
            int type = ConfigProperties.getInt("proxyType", 0);
            // The initial index is set before any listener is added, so this selection does not
            // call updateFieldStates. Editability changes only on a later selection or property
            // change.
            typeCombo.setSelectedIndex(type);
            typeCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    updateFieldStates();
                }
            });
            // Any bound property change on the combo, such as its enabled state, also recomputes
            // field editability.
            typeCombo.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    updateFieldStates();
                }
            });
        }
        return typeCombo;
    }

}
