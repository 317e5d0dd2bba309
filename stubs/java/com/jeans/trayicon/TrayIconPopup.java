/*
 * Stand-in for com.jeans.trayicon.TrayIconPopup of the Windows-only JNI tray icon library: the
 * icon's right-click menu, a list of entries.
 */
package com.jeans.trayicon;

import java.util.ArrayList;
import java.util.List;

public class TrayIconPopup {

    private final List<TrayIconPopupSimpleItem> items = new ArrayList<TrayIconPopupSimpleItem>();

    public void addMenuItem(TrayIconPopupSimpleItem item) {
        items.add(item);
    }

    public List<TrayIconPopupSimpleItem> getItems() {
        return items;
    }
}
