/*
 * Stand-in for com.jeans.trayicon.TrayIconPopupSimpleItem of the Windows-only JNI tray icon
 * library: a popup menu entry that keeps its text and default flag and calls its listeners.
 */
package com.jeans.trayicon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

public class TrayIconPopupSimpleItem {

    private final String text;
    private boolean defaultItem;
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();

    public TrayIconPopupSimpleItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    public void setDefault(boolean defaultItem) {
        this.defaultItem = defaultItem;
    }

    public boolean isDefault() {
        return defaultItem;
    }

    /** What the native library does when the entry is chosen. */
    public void select() {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, text);
        for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
            l.actionPerformed(e);
        }
    }
}
