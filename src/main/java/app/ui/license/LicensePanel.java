/*
 * Shows the installed license from LicenseManager in read-only fields and lets the user install a
 * new license file. The constructor builds the grid once, and buildLayout ends by calling refresh
 * to fill it. installLicense copies a chosen .lic file to license_key.lic in the working
 * directory, tells LicenseManager to reload, and then calls refresh to redraw. One shared instance
 * is created on first request.
 */
package app.ui.license;

import app.i18n.LocalizedMessages;

import com.elviro.common.ui.BasePanel;
import com.elviro.common.ui.FileDialogs;
import com.elviro.common.ui.viewer.SystemBrowserLauncher;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import fileutil.FileUtils;

import app.license.LicenseManager;
import app.license.LicenseInfo;

/**
 * <p/>
 * UI showing the installed license and installing a new license file
 */
public class LicensePanel extends BasePanel implements ActionListener {

    /**
     * Filled from LicenseInfo.getExpiryText, or with the no-expiration text when the effective
     * expiry is zero.
     */
    private JTextField expiryField = new JTextField();

    /**
     * Shows LicenseInfo.getContact in upper case.
     */
    private JTextField licenseTypeField = new JTextField();

    private JTextField userNameField = new JTextField();

    /**
     * Shows LicenseInfo.getOwner.
     */
    private JTextField emailField = new JTextField();

    /**
     * Shows LicenseInfo.getOrganization.
     */
    private JTextField phoneField = new JTextField();

    private JTextField concurrentUsersField = new JTextField();

    /**
     * Its label text is also used as the row label beside it.
     */
    private JButton updateButton = new JButton(
            LocalizedMessages.getBundleString("vpn", "updateLicense"));

    /**
     * HTML pane with a link for getting a license, shown only for a demo or blank license type or
     * an invalid license.
     */
    private JEditorPane infoPane = null;

    private static LicensePanel instance = null;

    /**
     * Created on the first call and reused afterwards; refresh updates the same panel in place.
     */
    public static LicensePanel getInstance() {
        if (instance == null) {
            instance = new LicensePanel();
        }
        return instance;
    }

    private LicensePanel() {
        buildLayout();
        setToolTipText(LocalizedMessages.getBundleString("vpn", "dragToInstallLicenseFile"));
    }

    @Override
    public void buildLayout() {
        super.buildLayout();

        // Each row puts a label at gridx 0 and its field at gridx 1, then moves down with gridy++
        // and returns to gridx 0.
        constraints.fill = constraints.HORIZONTAL;
        panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "licenseType")),
                constraints);
        constraints.gridx++;
        licenseTypeField.setEditable(false);
        panel.add(licenseTypeField, constraints);
        constraints.gridy++;
        constraints.gridx = 0;

        panel.add(new JLabel(LocalizedMessages.getGlobalString("userName")),
                constraints);
        constraints.gridx++;
        userNameField.setEditable(false);
        panel.add(userNameField, constraints);
        constraints.gridy++;
        constraints.gridx = 0;

        panel.add(new JLabel(LocalizedMessages.getGlobalString("email")),
                constraints);
        constraints.gridx++;
        emailField.setEditable(false);
        panel.add(emailField, constraints);
        constraints.gridy++;
        constraints.gridx = 0;

        panel.add(new JLabel(LocalizedMessages.getGlobalString("phone")),
                constraints);
        constraints.gridx++;
        phoneField.setEditable(false);
        panel.add(phoneField, constraints);
        constraints.gridy++;
        constraints.gridx = 0;

        panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "licenseConcurrentUserNumber")),
                constraints);
        constraints.gridx++;
        concurrentUsersField.setEditable(false);
        panel.add(concurrentUsersField, constraints);
        constraints.gridy++;
        constraints.gridx = 0;

        panel.add(
                new JLabel(LocalizedMessages.getBundleString("vpn", "licenseExpiration")),
                constraints);
        constraints.gridx++;
        expiryField.setEditable(false);
        panel.add(expiryField, constraints);
        constraints.gridy++;
        constraints.gridx = 0;

        panel.add(
                new JLabel(LocalizedMessages.getBundleString("vpn", "updateLicense")),
                constraints);
        constraints.gridx++;
        panel.add(updateButton, constraints);
        updateButton.addActionListener(this);
        updateButton.setToolTipText(LocalizedMessages.getBundleString("vpn","updateLicenseWarning"));

        constraints.gridy++;
        constraints.gridx = 0;
        // Spans both columns so the info pane sits under the whole grid.
        constraints.gridwidth = 2;
        infoPane = new JEditorPane("text/html", "");
        panel.add(infoPane, constraints);
        infoPane.setEditable(false);
        infoPane.setText(LocalizedMessages.getBundleString("vpn", "getLicenseFromElviRo"));
        infoPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Opens an activated link in the system browser. When no URL could be built from
                // the href, the raw description is handed to openViaProxy instead.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    SystemBrowserLauncher oSystemBrowser = new SystemBrowserLauncher();
                    URL url = e.getURL();
                    if ((url == null) && (e.getDescription() != null)) {
                        oSystemBrowser.openViaProxy(e.getDescription());
                    } else {
                        oSystemBrowser.browse(url);
                    }
                }
            }
        });

        // Fields are filled only after every component exists, because refresh writes to all of
        // them.
        refresh();
    }

    @Override
    public void refresh() {
        LicenseInfo licensedProduct = LicenseManager.getInstance().getLicense();
        licenseTypeField.setText(licensedProduct.getContact().toUpperCase());
        try {
            String customer = licensedProduct.getCustomer();
            userNameField.setText(customer);
        } catch (Exception e2) {
            this.LOG.error(e2, e2);
        }
        emailField.setText(licensedProduct.getOwner());
        phoneField.setText(licensedProduct.getOrganization());
        // A contact of "demo" in any case, or an empty contact, shows the info pane. The expiry
        // check below runs afterwards, so an invalid license can still make it visible.
        if(licensedProduct.getContact().equalsIgnoreCase("demo" )|| licensedProduct.getContact().equals("")){
            infoPane.setVisible(true);
        }else {
             infoPane.setVisible(false);   
        }
        // More than 1000 seats shows "unlimited". Otherwise one less than the seat count is shown;
        // for example, 6 seats displays 5.
        if(licensedProduct.getSeats()>1000){
        	concurrentUsersField.setText(LocalizedMessages.getGlobalString("unlimited"));
        }else{
        	concurrentUsersField.setText((licensedProduct.getSeats()-1)+"");

        }
        // Zero means no expiry. Otherwise the expiry text and the update button turn red when
        // LicenseManager reports the license invalid.
        if (licensedProduct.getEffectiveExpiry() != 0) {
            expiryField.setText("" + licensedProduct.getExpiryText());
            if (!LicenseManager.getInstance().isValid()) {
                expiryField.setForeground(Color.RED);
                updateButton.setForeground(Color.RED);
                infoPane.setVisible(true);
            } else {
                expiryField.setForeground(Color.BLACK);
                updateButton.setForeground(Color.BLACK);
            }
        } else {
            expiryField.setText(LocalizedMessages.getBundleString("vpn", "noExpiration"));
            expiryField.setForeground(Color.BLACK);
            updateButton.setForeground(Color.BLACK);
        }
    }

    public void installLicense(File lf) {
        // The extension check ignores case, so "Key.LIC" is accepted; any other file is only
        // logged.
        if ((lf != null) && (lf.getName().toLowerCase().endsWith(".lic"))) {
            File destFile = new File("license_key.lic");
            // File.equals compares path names, so this skips the copy only when the chosen path
            // names the destination as written.
            if (lf.equals(destFile)) {
                // this is the license file already.
                return;
            }

            try {
                FileUtils.copyFileTo(lf, destFile);
                //once the license file get updated, refresh the license manager
                LicenseManager.getInstance().refresh();
                this.refresh();
            } catch (Exception e) {
                // Only the message is logged, and the panel keeps showing the previous license.
                LOG.error("Copy license error!" + e.getMessage());
            }
        } else {
            LOG.error("The file is not license key file.");
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // BasePanel handles the event first; this method then checks whether the update button was
        // the source.
        super.actionPerformed(e);
        if (e.getSource().equals(updateButton)) {

            try {
                // Offers license_key.lic as the default name and returns null on cancel, in which
                // case nothing is installed.
                String destination = FileDialogs.showDialog(0,
                        false, "license_key.lic", 0, null,
                        LocalizedMessages.getBundleString("vpn", "updateLicense"),
                        "VPN-X " + LocalizedMessages.getGlobalString("license"));
                if (destination != null) {
                    File af = new File(destination);
                    if (af.exists()) {
                        installLicense(af);
                    }
                }
            } catch (Throwable t) {
                // Any failure while choosing or installing leaves the button disabled; this class
                // never enables it again.
                updateButton.setEnabled(false);
            }
        }
    }

}//end class
