/*
 * Builds one tabbed pane whose tabs are fixed by the client mode at construction time. General
 * settings always comes first. It is followed by server, routing, DDNS and backup/restore tabs in
 * server mode, or by proxy and personal-information tabs in client mode. A later mode change does
 * not rebuild the tabs. getInstance creates one shared panel lazily.
 */
package com.elviro.vpn.gui;

import app.firewall.VpnServerSettingsPanel;

import app.i18n.LocalizedMessages;

import app.routes.RoutingSettingsPanel;

import com.elviro.vpn.common.ClientState;

import gui.backup.RestoreBackupPanel;

import userprofile.PersonalInfoPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * MainTabbedPanel.java.
 */

public class MainTabbedPanel extends JPanel {

    /**
     * Assigned by createTabs while the constructor runs.
     */
    private JTabbedPane tabbedPane = null;

    private static MainTabbedPanel instance = null;

    public MainTabbedPanel() {
        buildLayout();
    }

    /**
     * 
     * @return Returns a shared instance.
     */
    public static MainTabbedPanel getInstance() {
        if (instance == null)
            instance = new MainTabbedPanel();
        return instance;
    }

    /**
     * Create tabs.
     * 
     * @return the tabbed pane
     */
    private JTabbedPane createTabs() {
        tabbedPane = new JTabbedPane();

        // Every tab holds the shared instance of its panel. A Swing component has only one parent,
        // so adding one of these panels elsewhere removes it from this pane.
        tabbedPane.addTab(LocalizedMessages.getBundleString("vpn", "generalConfig"),
                GeneralSettingsPanel.getInstance());
        if (!ClientState.getInstance().isClientMode()) {

            tabbedPane.addTab(LocalizedMessages.getBundleString("vpn", "serverSetting"),
                    VpnServerSettingsPanel.getInstance());

            tabbedPane.addTab(LocalizedMessages.getBundleString("vpn", "routeSetting"),
                    RoutingSettingsPanel.getInstance());

            // This tab label is a literal and is not localized.
            tabbedPane.addTab("DDNS", DdnsSettingsPanel.getInstance());

            // The label joins the localized "backup" and "restore" strings with a slash.
            tabbedPane.addTab(LocalizedMessages.getGlobalString("backup") + "/"
                    + LocalizedMessages.getGlobalString("restore"), RestoreBackupPanel
                    .getInstance());
        }
        else {
            tabbedPane.addTab(LocalizedMessages.getBundleString("proxy", "proxyConfiguration"),
                    ProxySettingsPanel.getInstance());
            tabbedPane.addTab(LocalizedMessages.getBundleString("vpn", "personalInformation"),
                    PersonalInfoPanel.getInstance());
        }
        return tabbedPane;
    }

    /**
     * Build the layout.
     */
    private void buildLayout() {
        this.setLayout(new BorderLayout());
        this.add(createTabs(), BorderLayout.CENTER);
    }
}
