/*
 * Main application window and the single exit path for the GUI. It stores itself in a static
 * instance field that the static helpers for showing the window, opening dropped files and exiting
 * all dereference, so the constructor must run before any of them. Closing the window hides it on
 * Windows, on macOS, or when the OS version starts with "1.6", and exits otherwise. Exiting asks
 * for confirmation, saves the window size and position, shuts the VPN down, removes the tray icon
 * and ends the JVM. Service wrapper stop and control events and the IPC message handler feed into
 * the same show and exit paths.
 */
package com.elviro.vpn.gui;

import app.i18n.LocalizedMessages;

import app.logging.LogConfig;

import app.ui.license.LicensePanel;

import app.updater.ErrorReporter;

import com.elviro.common.PlatformUtils;
import com.elviro.common.ThreadUtils;
import com.elviro.common.ui.AboutDialog;
import com.elviro.common.ui.ClosableDialog;
import com.elviro.common.ui.FileDialogs;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.VpnManager;

import gui.backup.RestoreBackupPanel;

import ipc.MessageHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import macos.MacAppHandler;

import dnd.FileDropTarget;

import tray.TrayIconFactory;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Main frame of the VPN X GUI.
 */
public class MainFrame extends JFrame implements ActionListener, WrapperListener, MessageHandler {

    /**
     * Logger.
     */
    private static Logger logger = LogConfig.getLogger(MainFrame.class);

    /**
     * Built lazily by getContentPanel, which places the main panel in its center.
     */
    private javax.swing.JPanel contentPanel = null;

    private JPanel mainPanel = null;

    /**
     * Assigned in the constructor; the static methods use it without a null check.
     */
    public static MainFrame instance = null;

    /**
     * Latched true by the first exit that gets past confirmation, so any later exit request
     * returns false at once instead of running the shutdown twice.
     */
    private static boolean exiting = false;

    /**
     * Popup menu of system tray.
     */
    private JPopupMenu trayMenu;

    private String subtitle = "";

    /**
     * This is the default constructor
     */
    public MainFrame() {
        super();
        // Icons are registered first because initialize looks up the "logo" icon for the frame
        // image.
        ToolbarIcons.registerDefaultIcons();
        // Assigned before initialize so that MainFrame.instance already refers to this frame while
        // the panels and listeners are set up.
        instance = this;
        initialize();
        ClosableDialog.setDefaultFrame(this);
        FileDialogs.parentFrame = this;
        // Files dropped on the frame go to openFiles, with no check of file type at this point.
        new FileDropTarget(this, new FileDropTarget.FileDropListener() {
            public void onFilesDropped(File[] files) {
                openFiles(files);
            }
        });
    }

    /**
     * Lazily creates the main panel.
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = MainPanel.getInstance();
        }
        return mainPanel;
    }

    /**
     * Only the first file is used and an empty array does nothing. Client mode accepts .cfg; other
     * modes accept .lic and .bck. Example: dropping "pkg.up" in client mode skips the .cfg check
     * and then reaches the update prompt below.
     */
    public static void openFiles(File[] files) {
        if (files.length > 0) {
            String file = files[0].getAbsolutePath();
            if (ClientState.getInstance().isClientMode()) {
                if (file.endsWith(".cfg")) {
                    ConfigImportExportPanel.importConfig(file);
                }
            }
            else {
                if (file.endsWith(".lic")) {
                    LicensePanel.getInstance().installLicense(files[0]);
                }
                else if (file.endsWith(".bck")) {
                    // make sure the backup panel exists before restoring
                    RestoreBackupPanel.getInstance();
                    RestoreBackupPanel.doRestore(file);
                }
            }
            // This check sits outside the mode branch, so update packages are offered in both
            // modes.
            if (file.endsWith(".up")) {
                int rc = JOptionPane.showConfirmDialog(null,
                        LocalizedMessages.getBundleString("update", "doYouWantToUpdatePackage"),
                        LocalizedMessages.getGlobalString("confirm"), JOptionPane.OK_CANCEL_OPTION);
                // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so this matches the OK
                // button of the OK/Cancel dialog.
                if (rc == JOptionPane.YES_OPTION) {
                    // The updater receives "." and the package path as its two arguments. The
                    // interactive flag is set before run is called.
                    String[] args = new String[2];
                    args[0] = ".";
                    args[1] = file;
                    ErrorReporter.interactive = true;
                    ErrorReporter.run(args);
                }
            }
        }
    }

    /**
     * Restoring NORMAL undoes minimizing. Switching always-on-top on and off around toFront raises
     * the frame without leaving it pinned above other windows.
     */
    public static void showMainFrame() {
        instance.setVisible(true);
        instance.setExtendedState(JFrame.NORMAL);
        instance.setAlwaysOnTop(true);
        instance.toFront();
        instance.setAlwaysOnTop(false);
    }

    public static boolean exit() {
        return exitApplication(0, false);
    }

    /**
     * Returns false when an exit is already in progress or the user declines. Otherwise
     * System.exit ends the JVM, so the final return true is not reached normally.
     */
    public static boolean exitApplication(int status, boolean noWarning) {
        if (exiting)
            return false;
        // ask user: are you sure you want to exit?
        if (!noWarning) {
            int option = JOptionPane.showConfirmDialog(null,
                    LocalizedMessages.getGlobalString("exit_warning"),
                    LocalizedMessages.getGlobalString("confirm"), JOptionPane.OK_CANCEL_OPTION);
            // Any answer but OK, including closing the dialog, cancels the exit without setting
            // the exiting flag.
            if (option != JOptionPane.YES_OPTION)
                return false;
        }

        // Set before the slow teardown, so calls that arrive meanwhile, such as a wrapper stop,
        // return early.
        exiting = true;
        if (logger.isDebugEnabled()) {
            logger.debug("Ready to close all services!");
        }

        // save the frame location and dimension in config
        ConfigProperties.setString("gui_frame_height", "" + instance.getHeight());
        // initialize reads the width and height back, defaulting to 800 by 600.
        ConfigProperties.setString("gui_frame_width", "" + instance.getWidth());
        ConfigProperties.setString("gui_frame_location_x", "" + instance.getLocation().x);
        ConfigProperties.setString("gui_frame_location_y", "" + instance.getLocation().y);
        try {
            // A failure in the VPN shutdown is only logged, so the tray, routing and service steps
            // still run.
            VpnManager.getInstance().shutdown();
        }
        catch (Throwable t) {
            logger.error(t, t);
        }
        if (TrayIconFactory.getHandler() != null) {
            TrayIconFactory.getHandler().remove();
            // Pauses half a second after removing the tray icon before routes are applied.
            ThreadUtils.sleep(500L);
        }
        ClientState.getInstance().applyRoutes();

        if (PlatformUtils.isWindows()) {
            // stop vpn service
            try {
                if (!ClientState.getInstance().isClientMode()) {
                    // The service is chosen by mode and sent control code 1 through the wrapper.
                    // Any exception is swallowed so that the exit continues.
                    WrapperManager.sendServiceControlCode("VPNXSERVER", 1);
                }
                else {
                    WrapperManager.sendServiceControlCode("VPNXCLIENT", 1);
                }
            }
            catch (Exception e) {
            }
        }

        // The frame is hidden first, then the JVM ends with the given status.
        instance.setVisible(false);
        System.exit(status);
        return true;
    }

    /**
     * Handles menuItem's actions.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The cast assumes every source is a JMenuItem. Commands are compared ignoring case, and
        // unknown commands are ignored.
        String action = ((JMenuItem) e.getSource()).getActionCommand();
        if (action.equalsIgnoreCase("exit")) {
            exit();
        }
        else if (action.equalsIgnoreCase("show")) {
            // Hides the tray popup so it does not stay open over the restored frame.
            if (trayMenu != null)
                trayMenu.setVisible(false);
            showMainFrame();
        }
    }

    /**
     * Adds the tray listener for all the events.
     */
    private void addTrayListener() {
        // Does nothing when no tray handler exists; initialize calls this only on Windows.
        if (TrayIconFactory.getHandler() != null)
            TrayIconFactory.getHandler().addMouseListener(new TrayClickListener());
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        // Reads the size saved by exitApplication, or 800 by 600 on first run.
        int w = ConfigProperties.getInt("gui_frame_width", 800);
        int h = ConfigProperties.getInt("gui_frame_height", 600);
        this.setSize(w, h);
        setContentPane(getContentPanel());
        setIconImage(ToolbarIcons.getIcon("logo").getImage());
        if (PlatformUtils.isWindows())
            addTrayListener();
        // DO_NOTHING leaves the choice between hiding and exiting entirely to the window listener
        // below.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {

                // Example: on a platform that is neither Windows nor macOS, with a version string
                // such as "5.4", the close button runs exit with its confirmation; on Windows it
                // only hides the frame.
                if (PlatformUtils.isWindows() || PlatformUtils.isMac()
                        || PlatformUtils.getOsVersion().startsWith("1.6")) {
                    MainFrame.instance.setVisible(false);
                }
                else {
                    MainFrame.exit();
                }
            }
        });
        // registerWrapperCommands repeats this platform check itself.
        if (PlatformUtils.isMac()) {
            registerWrapperCommands();
        }
    }

    /**
     * Show about dialog.
     */
    public void about() {
        // Uses the static instance rather than this; the two differ only after setInstance has
        // been called with another frame.
        AboutDialog dialog = AboutDialog.getInstance(getInstance(), ToolbarIcons
                .getIcon("logo_128"));
        ThreadUtils.centerWindow(dialog);
        dialog.setVisible(true);
    }

    /**
     * Registers the quit, about and reopen handlers on Mac OS.
     */
    public void registerWrapperCommands() {
        if (PlatformUtils.isMac()) {
            try {

                // Handlers are found by reflection, by name and with no parameters. Renaming exit,
                // about or showMainFrame, or adding parameters, makes the lookup throw, and the
                // exception is only logged.
                MacAppHandler.setQuitHandler(this, this.getClass().getDeclaredMethod("exit",
                        (Class<?>[]) null));
                MacAppHandler.setAboutHandler(this, this.getClass().getDeclaredMethod("about",
                        (Class<?>[]) null));
                MacAppHandler.setReopenHandler(this, this.getClass().getDeclaredMethod(
                        "showMainFrame", (Class<?>[]) null));
            }
            catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    @Override
    public void setTitle(String title) {
        // The tray icon tooltip is kept in step with the window title.
        super.setTitle(title);
        if (TrayIconFactory.getHandler() != null) {
            // set tooltip for tray icon
            TrayIconFactory.getHandler().setToolTip(title);
        }
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private javax.swing.JPanel getContentPanel() {
        if (contentPanel == null) {
            contentPanel = new javax.swing.JPanel();
            contentPanel.setLayout(new BorderLayout());
            contentPanel.add(getMainPanel(), java.awt.BorderLayout.CENTER);
        }
        return contentPanel;
    }

    /**
     * @return Returns the instance.
     */
    public static MainFrame getInstance() {
        return instance;
    }

    /**
     * @param instance The instance to set.
     */
    public static void setInstance(MainFrame instance) {
        MainFrame.instance = instance;
    }

    /**
     * Double click on the tray icon shows the main frame.
     */
    private class TrayClickListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            if (PlatformUtils.isWindows()) {
                // On Windows only a left-button double click shows the frame. Elsewhere any button
                // with two or more clicks does.
                if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
                    if (e.getClickCount() == 2) {
                        showMainFrame();
                    }
                }
            }
            else {
                if (e.getClickCount() >= 2) {
                    showMainFrame();
                }
            }
        }
    }

    /**
     * === WrapperListener ===
     * 
     * @see org.tanukisoftware.wrapper.WrapperListener#start(java.lang.String[])
     */
    public Integer start(String[] args) {
        // Under the WrapperListener contract, returning null reports a successful start.
        return null;
    }

    /**
     * === WrapperListener ===
     * 
     * @see org.tanukisoftware.wrapper.WrapperListener#stop(int)
     */
    public int stop(int exitCode) {
        // Skips the confirmation dialog and uses status 0 whatever exitCode says. The return is
        // reached only if an exit was already under way.
        MainFrame.exitApplication(0, true);
        return 0;
    }

    /**
     * === WrapperListener ===
     * 
     * @see org.tanukisoftware.wrapper.WrapperListener#controlEvent(int)
     */
    public void controlEvent(int event) {
        // A logoff while running as a service is only logged. Every other control event stops the
        // wrapper with code 0.
        if ((event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT) && (WrapperManager.isLaunchedAsService())) {
            // ignore the log off event
            logger.info("The windows user logoff the windows.");
        }
        else {
            WrapperManager.stop(0);
        }
    }

    /**
     * @return Returns the subtitle.
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * @param subtitle The subtitle to set.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void onMessage(String payload) {
        // The match is exact and case-sensitive; any other payload is ignored.
        if (payload.equals("show vpnx")) {
            showMainFrame();
        }
    }
}
