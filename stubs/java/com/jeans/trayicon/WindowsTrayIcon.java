/*
 * Stand-in for com.jeans.trayicon.WindowsTrayIcon of the Windows-only JNI tray icon library (no
 * Maven or Debian package). It keeps the icon's state (image, popup, tooltip, visibility, last
 * balloon) and hands mouse events to its listeners through dispatchMouseEvent; nothing is drawn
 * and no native code is loaded.
 */
package com.jeans.trayicon;

import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

public class WindowsTrayIcon {

    private static String appName;
    private static final List<WindowsTrayIcon> icons = new ArrayList<WindowsTrayIcon>();

    private final Image image;
    private TrayIconPopup popup;
    private String toolTip = "";
    private boolean visible;
    private String balloon;
    private final List<MouseListener> listeners = new ArrayList<MouseListener>();

    /** Must be called before any icon is made; names the application to the tray. */
    public static void initTrayIcon(String name) {
        appName = name;
    }

    public static String getAppName() {
        return appName;
    }

    public WindowsTrayIcon(Image image, int width, int height) throws TrayIconException {
        if (appName == null) {
            throw new TrayIconException("initTrayIcon was not called");
        }
        this.image = image;
        synchronized (icons) {
            icons.add(this);
        }
    }

    public Image getImage() {
        return image;
    }

    public void setPopup(TrayIconPopup popup) {
        this.popup = popup;
    }

    public TrayIconPopup getPopup() {
        return popup;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setToolTipText(String toolTip) {
        this.toolTip = toolTip;
    }

    public String getToolTipText() {
        return toolTip;
    }

    public void addMouseListener(MouseListener listener) {
        listeners.add(listener);
    }

    /** What the native library does on a click on the icon: the event goes to every listener. */
    public void dispatchMouseEvent(MouseEvent e) {
        for (MouseListener l : new ArrayList<MouseListener>(listeners)) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                l.mousePressed(e);
            } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                l.mouseReleased(e);
            } else if (e.getID() == MouseEvent.MOUSE_CLICKED) {
                l.mouseClicked(e);
            }
        }
    }

    public void showBalloon(String message, String title, int timeout, int flags) throws TrayIconException {
        if (!visible) {
            throw new TrayIconException("icon is not shown");
        }
        balloon = title + ": " + message;
    }

    public String getBalloon() {
        return balloon;
    }

    /** Removes every icon of the application from the tray. */
    public static void cleanUp() {
        synchronized (icons) {
            for (WindowsTrayIcon icon : icons) {
                icon.visible = false;
            }
            icons.clear();
        }
    }

    /** Flashes the window's taskbar button; here the window is only brought to the front. */
    public static void flashWindow(Window window) throws TrayIconException {
        if (window == null) {
            throw new TrayIconException("no window");
        }
        window.toFront();
    }
}
