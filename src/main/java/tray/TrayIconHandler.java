package tray;

import java.awt.event.MouseListener;
import java.util.Hashtable;

/**
 * Tray icon interface.
 */
public interface TrayIconHandler {
    public void addMouseListener(MouseListener listener);
    public void setToolTip(String tip);
    public void remove();
    public boolean isVisible();
    public void setVisible(boolean b);
    /**
     * Refreshes the icon in the tray (shows it again if the tray lost it).
     */
    public void updateIcon(boolean b);
    /**
     * Keys differ by implementation, so callers must know which handler they hold.
     */
    public Hashtable getComponents();
}
