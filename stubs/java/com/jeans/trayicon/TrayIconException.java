/*
 * Stand-in for com.jeans.trayicon.TrayIconException of the Windows-only JNI tray icon library
 * (no Maven or Debian package). Plain Java, no native code.
 */
package com.jeans.trayicon;

public class TrayIconException extends Exception {

    public TrayIconException(String message) {
        super(message);
    }
}
