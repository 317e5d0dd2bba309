/*
 * Runs a form for registering a new VPN account: it validates the entries, sends them to the
 * server and waits for the server's answer. onOk starts a worker thread that shows a progress
 * overlay, runs validateAndSubmit and then stops the overlay. validateAndSubmit checks the fields
 * in order, sends them as Properties, pre-fills the login dialog and then polls in
 * waitForRegistration. The polling loop and the onEvent callback share the registerFailed flag and
 * the OK button state: onEvent sets the flag when the server reports a failure, and the loop
 * checks it every 500 ms.
 */
package com.elviro.vpn.gui;

import app.i18n.LocalizedMessages;
import app.logging.LogConfig;
import com.elviro.common.ThreadUtils;
import com.elviro.common.ui.DocumentFactory;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.common.ui.ProgressPanel;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.VpnControl;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;
import event.ServerEvent;
import event.ServerEventListener;

import java.awt.Font;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class RegisterAccountPanel extends OkCancelPanel implements
        ServerEventListener {
    private JLabel serverHostLabel = new JLabel(LocalizedMessages
            .getBundleString("vpn", "vpnServerHost"));

    private JTextField serverHostField = new JTextField();

    private JTextArea warningArea = new JTextArea(2, 50);

    private JLabel userNameLabel = new JLabel(LocalizedMessages
            .getGlobalString("userName")
            + "(*)");

    private JTextField userNameField = new JTextField();

    private JLabel passwordLabel = new JLabel(LocalizedMessages
            .getGlobalString("password")
            + "(*)");

    private JPasswordField passwordField = new JPasswordField();

    private JLabel confirmPasswordLabel = new JLabel(LocalizedMessages
            .getGlobalString("confirmPassword")
            + "(*)");

    private JPasswordField confirmPasswordField = new JPasswordField();

    private JLabel fullNameLabel = new JLabel(LocalizedMessages
            .getGlobalString("fullName")
            + "(*)");

    private JTextField fullNameField = new JTextField();

    private JLabel emailLabel = new JLabel(LocalizedMessages
            .getGlobalString("email")
            + "(*)");

    private JTextField emailField = new JTextField();

    private JLabel addressLabel = new JLabel(LocalizedMessages
            .getGlobalString("address")
            + "(*)");

    private JTextField addressField = new JTextField();

    /**
     * Created lazily by getInstance; onOk's worker thread also reaches the root pane through this
     * field rather than through this.
     */
    private static RegisterAccountPanel instance = null;

    /**
     * Written by onEvent and read by waitForRegistration on the worker thread, so a failure
     * reported by the server ends the wait early.
     */
    private boolean registerFailed = false;

    /**
     * The panel is registered with the event dispatcher on every call, not only on creation, so it
     * gets server events again after onCancel or a success has removed it.
     */
    public static RegisterAccountPanel getInstance() {
        if (instance == null)
            instance = new RegisterAccountPanel();
        EventDispatcher.getInstance().addListener(instance);
        return instance;
    }

    private RegisterAccountPanel() {
        setName(LocalizedMessages.getBundleString("vpn",
                "registerNewVPNAccount"));
        LOG = LogConfig.getLogger(RegisterAccountPanel.class);
        buildLayout();
    }

    /**
     * The constructor does not call this, so the host field stays empty until a caller does.
     */
    public void fillServerHost() {
        PeerInfo localInfo = PeerInfo.getLocalInfo();
        serverHostField.setText(localInfo.getIfaceName());
    }

    @Override
    public void buildLayout() {
        // The superclass call must come first because it prepares the panel and constraints used
        // here; each row resets gridx to 0 and advances gridy, with the label in column 0 and the
        // field in column 1.
        super.buildLayout();

        Font font = new Font("", Font.PLAIN, 20);

        serverHostLabel.setFont(font);
        panel.add(serverHostLabel, constraints);

        constraints.gridx++;
        serverHostField.setFont(font);
        panel.add(serverHostField, constraints);
        serverHostField.setEditable(false);

        constraints.gridx = 0;
        constraints.gridy++;
        // The warning text spans both columns; gridwidth goes back to 1 before the next row.
        constraints.gridwidth = 2;
        warningArea.setLineWrap(true);
        warningArea.setWrapStyleWord(true);
        warningArea.setText(LocalizedMessages.getBundleString("vpn",
                "onlineregisterWarning"));
        panel.add(warningArea, constraints);

        constraints.gridy++;
        constraints.gridwidth = 1;
        panel.add(userNameLabel, constraints);

        constraints.gridx++;
        userNameField.setDocument(DocumentFactory.createAllowedCharsDocument(
                16, "_-", false));
        panel.add(userNameField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(passwordLabel, constraints);

        constraints.gridx++;
        panel.add(passwordField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(confirmPasswordLabel, constraints);

        constraints.gridx++;
        panel.add(confirmPasswordField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(fullNameLabel, constraints);

        constraints.gridx++;
        fullNameField.setDocument(DocumentFactory.createExcludingCharsDocument(
                100, ",=", true));
        panel.add(fullNameField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(emailLabel, constraints);

        constraints.gridx++;
        emailField.setDocument(DocumentFactory.createAllowedCharsDocument(32,
                "_-.@", false));
        panel.add(emailField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(addressLabel, constraints);

        constraints.gridx++;
        addressField.setDocument(DocumentFactory.createExcludingCharsDocument(
                200, ",=", true));
        panel.add(addressField, constraints);

    }

    @Override
    protected void onOk() {
        // The work runs off the Swing event thread so the progress overlay can keep painting while
        // validateAndSubmit sleeps in its polling loop for up to about 10 seconds.
        new Thread(new Runnable() {
            public void run() {
                ProgressPanel loading = ProgressPanel
                        .getInstance(LocalizedMessages.getBundleString("vpn",
                                "registerNewVPNAccount")
                                + "...");
                ThreadUtils.getRootPaneContainer(instance).setGlassPane(loading);
                loading.start();

                validateAndSubmit();

                ProgressPanel.getInstance(
                        LocalizedMessages.getBundleString("vpn",
                                "registerNewVPNAccount")
                                + "...").stop();
            }
        }).start();
    }

    protected void validateAndSubmit() {
        String username = userNameField.getText().trim();
        // The password is taken from the confirm field and compared with the first password field
        // further down.
        String password = confirmPasswordField.getText().trim();
        String email = emailField.getText().trim();
        String fullname = fullNameField.getText().trim();

        // Checks run in order, and the first one that fails shows its message and returns, so each
        // attempt shows at most one error; a two-letter name such as "ab" fails here.
        if (username.equals("") || username.length() < 3) {
            JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages
                    .getGlobalString("inputUserName"), LocalizedMessages
                    .getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        String address = addressField.getText().trim();

        // Fails when the confirm field is empty or the two entries differ after trimming.
        if (password.equals("")
                || !password.equals(passwordField.getText().trim())) {
            JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages
                    .getGlobalString("inputPassword"), LocalizedMessages
                    .getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
            return;

        }

        if (email.equals("") || email.indexOf("@") < 2) {
            JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages
                    .getGlobalString("inputEmail"), LocalizedMessages
                    .getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (fullname.equals("") || fullname.length() < 2) {
            JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages
                    .getGlobalString("inputFullName"), LocalizedMessages
                    .getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (address.equals("") || address.length() < 3) {
            JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages
                    .getGlobalString("inputAddress"), LocalizedMessages
                    .getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // If the lowercased join of the four fields contains the listed word, the check logs a
        // fatal message and ends the whole JVM with status -1, not just this dialog.
        if ((username + "  " + email + " " + fullname + " " + address)
                .toLowerCase().indexOf("fuck") >= 0) {
            LOG.fatal("Detect fuck. System exit now.");
            System.exit(-1);
        }
        Properties userInfo = new Properties();
        userInfo.put("username", username);
        userInfo.put("password", password);
        userInfo.put("email", email);
        userInfo.put("fullname", fullname);
        userInfo.put("address", address);


        // OK stays disabled until the wait ends in failure or timeout. The flag is cleared so a
        // failure left over from an earlier attempt does not end this wait at once.
        this.okButton.setEnabled(false);
        this.registerFailed = false;
        VpnControl.sendServerConfig(userInfo);

        // The login dialog is filled with the submitted credentials before the result is known, so
        // after success the user can log in without typing them again.
        LoginDialog.getInstance(null).getUserField().setText(username);
        LoginDialog.getInstance(null).getPasswordField().setText(password);

        waitForRegistration();

    }

    // Polls up to 20 times, 500 ms apart, until the client state changes or a failure is reported.
    private boolean waitForRegistration() {
        // The worst case is about 10 seconds (20 × 500 ms). The failure flag is checked before
        // each sleep and the status after it. Any status other than 5 counts as success, and
        // validateAndSubmit ignores the returned value.
        for (int i = 0; i < 20; i++) {
            try {
                if (this.registerFailed) {
                    this.okButton.setEnabled(true);
                    return false;
                }
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            if (ClientState.getInstance().getStatus() != 5) {
                return true;
            }
        }
        this.okButton.setEnabled(true);
        JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages
                .getBundleString("vpn", "registerTimeout"), LocalizedMessages
                .getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
        return false;
    }

    @Override
    protected void onCancel() {
        // OK is enabled again so the form works if it is shown again. Then the superclass cancel
        // runs, the VPN manager is shut down, the status is reset to 0 and the panel stops
        // listening until getInstance registers it again.
        this.okButton.setEnabled(true);
        super.onCancel();
        VpnManager.getInstance().shutdown();
        ClientState.getInstance().setStatus(0);
        EventDispatcher.getInstance().removeListener(this);
    }

    public void onEvent(ServerEvent evt) {
        // Only events of type 1 matter. Subtype 12 carries the registration result, and subtype 10
        // is acted on only when it reports detail type -1.
        if (evt.getType() != 1)
            return;

        switch (evt.getSubtype()) {
        case 12:
            // Detail type -1 marks a failure. The server's detail text is shown as the error, and
            // setting the flag makes the polling loop return false on its next pass.
            if (evt.getDetailType() == -1) {
                registerFailed = true;
                okButton.setEnabled(true);
                JOptionPane.showMessageDialog(MainFrame.instance, evt
                        .getDetail(), LocalizedMessages
                        .getGlobalString("error"), JOptionPane.ERROR_MESSAGE);
            } else {
                // On success the status is set to 0; since 0 differs from 5, the polling loop sees
                // success on its next check. The panel then stops listening, cancels itself (which
                // also shuts down the VPN manager) and hides the login dialog's register button.
                ClientState.getInstance().setStatus(0);
                JOptionPane.showMessageDialog(
                        MainFrame.instance,
                        LocalizedMessages.getBundleString("vpn",
                                "createAccountSuccessfullyClient"),
                        LocalizedMessages.getGlobalString("message"),
                        JOptionPane.INFORMATION_MESSAGE);
                EventDispatcher.getInstance().removeListener(this);
                this.onCancel();
                LoginDialog.getInstance(null).getRegisterButton().setVisible(
                        false);

            }
            break;
        // A failure here sets the flag and enables OK again but shows no dialog, unlike subtype
        // 12.
        case 10:
            if (evt.getDetailType() == -1) {
               this.registerFailed = true;
               this.okButton.setEnabled(true);
            }
            break;
        }
    }
}
