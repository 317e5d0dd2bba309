/*
 * Builds a Windows-only tray icon through the com.jeans.trayicon library, with a popup menu to
 * show the main window or exit, and shows a balloon when an update is reported. getInstance
 * creates the singleton, runs init and then registers it with UpdateNotifier. init calls
 * WindowsTrayIcon.initTrayIcon before it constructs the icon. If construction fails, trayIcon
 * stays null and no menu is built. The remaining methods act on the trayIcon field, and remove
 * calls the library's static cleanUp rather than removing only this icon.
 */
package tray;

import app.i18n.LocalizedMessages;

import com.elviro.update.UpdateListener;
import com.elviro.update.UpdateNotifier;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.gui.ToolbarIcons;
import com.elviro.vpn.gui.MainFrame;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.TrayIconPopupSimpleItem;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

/**
 * Tray icon for Windows operating system only. 
 */
public class JeansTrayIcon implements TrayIconHandler, UpdateListener {

    private static JeansTrayIcon instance = null;
    private static Logger log = LogConfig.getLogger(JeansTrayIcon.class);
    
    private WindowsTrayIcon trayIcon = null;
    /**
     * Built on the first getComponents call and reused after that.
     */
    private Hashtable components = null;

    /** Singleton */
    public static JeansTrayIcon getInstance() {
        if (instance == null) {
            instance = new JeansTrayIcon();
            instance.init();
            UpdateNotifier.getInstance().addListener(instance);
        }
        return instance;
    }
    
    /** Creates the tray icon and its popup menu. */
    private void init() {
        // The library is set up with the application name before any WindowsTrayIcon is
        // constructed below.
        WindowsTrayIcon.initTrayIcon("vpn-x");
        ImageIcon image = ToolbarIcons.getIcon("logo");
        
        try {
            // Creates a 32 by 32 icon from the logo; on any exception it logs and returns early,
            // leaving trayIcon null and no popup menu.
            trayIcon = new WindowsTrayIcon(image.getImage(), 32, 32);
        }
        catch (Exception e) {
            log.error(e,e);
            return;
        }
        // create right click popup menu
        TrayIconPopup popupmenu = new TrayIconPopup();
        TrayIconPopupSimpleItem item = new TrayIconPopupSimpleItem(
                LocalizedMessages.getGlobalString("showMainFrame"));
        // add action listener to menu item
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MainFrame.showMainFrame();
            }
        });
        // The show-main-window entry is marked as the menu's default item.
        item.setDefault(true);
        popupmenu.addMenuItem(item);

        TrayIconPopupSimpleItem item2 = new TrayIconPopupSimpleItem(
                LocalizedMessages.getGlobalString("exit"));
        // add action listener to menu item
        item2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MainFrame.exit();
            }
        });
        popupmenu.addMenuItem(item2);
        // The popup is attached before the icon is made visible, so the menu is present as soon as
        // the icon appears.
        trayIcon.setPopup(popupmenu);

        //add trayicon to systray
        trayIcon.setVisible(true);
    }
    
    public void addMouseListener(MouseListener listener) {
        trayIcon.addMouseListener(listener);
    }
    
    public void setToolTip(String tip) {
        trayIcon.setToolTipText(tip);
    }

    public void remove() {
        // Static library cleanup, not a call on this particular icon.
        WindowsTrayIcon.cleanUp();
    }
    
    public boolean isVisible() {
        return trayIcon.isVisible();
    }
    
    public void setVisible(boolean b) {
        trayIcon.setVisible(b);
    }

    public void updateIcon(boolean b) {
        // Shows the icon again, e.g. after the Windows shell restarted and dropped it.
        trayIcon.setVisible(b);
    }
    
    public Hashtable getComponents() {
        // The map is created lazily. Later calls compare by reference and replace the entry if the
        // trayIcon field now holds a different object.
        if (components == null) {
            components = new Hashtable();
            components.put("WindowsTrayIcon", trayIcon);
        }
        else if (components.get("WindowsTrayIcon") != trayIcon) {
            components.put("WindowsTrayIcon", trayIcon);
        }
        return components;
    }
    
    public void onMessage(String version) {
        // notify user an update is available
        if (ConfigProperties.getBoolean("enableUpdateNotification", true)) {
            if (instance != null) {
                try {
                    String msg = LocalizedMessages.getBundleString("update", "updateAvailable") +
                            "(" + version + "). ";
                    String title = LocalizedMessages.getGlobalString("message");
                    // Builds the same text as the AWT variant; a TrayIconException is logged and
                    // the balloon is skipped.
                    trayIcon.showBalloon(msg, title, 0, 1);
                }
                catch (TrayIconException e) {
                    log.error(e,e);
                }
            }       
        }
    }    
}
