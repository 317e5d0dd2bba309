/*
 * Builds a single AWT system tray icon whose popup menu can show the main window or exit the
 * application, adds it to the system tray, and shows a balloon when an update is reported.
 * getInstance creates the instance lazily, runs initTrayIcon and only then registers it with
 * UpdateNotifier, so the icon exists before update messages can reach onMessage. The trayIcon and
 * systemTray fields are shared by all methods. trayIcon stays null when its construction fails,
 * and only remove, updateIcon and getComponents check for that.
 */
package tray;

import app.i18n.LocalizedMessages;

import com.elviro.update.UpdateListener;
import com.elviro.update.UpdateNotifier;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.gui.ToolbarIcons;
import com.elviro.vpn.gui.MainFrame;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

/**
 * AWT tray icon. Only support for Java 1.6.
 */
public class AwtTrayIcon implements TrayIconHandler, UpdateListener {

    /**
     * Set once by getInstance and returned unchanged on every later call.
     */
    private static AwtTrayIcon instance = null;
    private static Logger log = LogConfig.getLogger(AwtTrayIcon.class);
    
    /**
     * Stays null when the TrayIcon constructor in initTrayIcon throws; it is package-private, so
     * other classes in the tray package can read it directly.
     */
    TrayIcon trayIcon = null;
    SystemTray systemTray = null;
    
    public static AwtTrayIcon getInstance() {
        if (instance == null) {
            instance = new AwtTrayIcon();
            // The icon is built before this instance is handed to the notifier, so a message
            // cannot arrive for an instance that has no icon yet.
            instance.initTrayIcon();
            UpdateNotifier.getInstance().addListener(instance);
        }
        return instance;
    }
    
    private void initTrayIcon() { 
        systemTray = SystemTray.getSystemTray();
        
        PopupMenu popupMenu = new PopupMenu();
        // Menu labels come from global localized strings; this first item brings up the main
        // window.
        MenuItem menuItem = new MenuItem(LocalizedMessages.getGlobalString("showMainFrame"));
        menuItem.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MainFrame.showMainFrame();
            }
        });
        popupMenu.add(menuItem);
        
        String strExit = LocalizedMessages.getGlobalString("exit");
        MenuItem exit = new MenuItem(strExit);
        exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MainFrame.exit( );
            }

        });
        popupMenu.add(exit);
        
        ImageIcon image = ToolbarIcons.getIcon("logo");
        try {
            // Any exception here, including one from image.getImage(), is logged and leaves
            // trayIcon null, which the add step below checks. The empty tooltip is replaced later
            // through setToolTip.
            trayIcon = new TrayIcon(image.getImage(), "", popupMenu);
            // Scales the logo to whatever size the tray slot has.
            trayIcon.setImageAutoSize(true);
        }
        catch (Exception e) {
            log.error(e,e);
        }           
        
        try {
            if (trayIcon != null) {
                // A failed add is only logged; the icon object is kept, so a later
                // updateIcon(true) can try adding it again.
                systemTray.add(trayIcon);
            }
        }
        catch (AWTException e) {
            log.error("TrayIcon could not be added.");
        }
    }
    
    public void addMouseListener(MouseListener listener) {
        trayIcon.addMouseListener(listener);
    }
    
    public void setToolTip(String tip) {
        trayIcon.setToolTip(tip);
    }
    
    public static boolean isSupported() {
        return SystemTray.isSupported();
    }
    
    public void remove() {
        if (systemTray != null && trayIcon != null) {
            systemTray.remove(trayIcon);
        }
    }
    
    public boolean isVisible() {
        return true;
    }
    
    public void setVisible(boolean b) {
    }

    /**
     * Adds the icon to the tray again when the tray no longer holds it.
     */
    public void updateIcon(boolean b) {
        // A false argument, or a tray or icon that was never created, makes the call do nothing.
        if (!b || systemTray == null || trayIcon == null) {
            return;
        }
        // Checks the icons the tray currently holds, so repeated calls do not add the same icon
        // twice.
        if (!java.util.Arrays.asList(systemTray.getTrayIcons()).contains(trayIcon)) {
            try {
                systemTray.add(trayIcon);
            }
            catch (AWTException e) {
                log.error("TrayIcon could not be added.");
            }
        }
    }
    
    /**
     * Hashtable does not accept null values, so this map can only be built once both systemTray
     * and trayIcon are set.
     */
    public Hashtable getComponents() {
        Hashtable components = new Hashtable();
        components.put("SystemTray", systemTray);
        components.put("TrayIcon", trayIcon);
        return components;
    }
    
    public void onMessage(String version) {
        // notify user an update is available
        if (ConfigProperties.getBoolean("enableUpdateNotification", true)) {
            if (instance != null) {
                try {
                    String title = LocalizedMessages.getGlobalString("message");
                    // For version "2.1" the text is the localized update message followed by
                    // "(2.1). ".
                    String msg = LocalizedMessages.getBundleString("update", "updateAvailable") +
                            "(" + version + "). ";
                    trayIcon.displayMessage(title, msg, TrayIcon.MessageType.INFO);
                }
                catch (Exception e) {
                    // A failure to show the balloon is logged and not passed on to the notifier.
                    log.error(e,e);
                }
            }
        }        
    }

}
