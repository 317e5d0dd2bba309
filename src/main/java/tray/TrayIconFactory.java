/*
 * Picks and caches the one TrayIconHandler the application uses. The first getHandler call reads
 * the useThirdPartyTrayicon setting and writes it back to the configuration. On Windows it uses
 * JeansTrayIcon when that setting is true or the Java version starts with "1.5". Otherwise it uses
 * AwtTrayIcon on Java 1.6 when a system tray is supported. setHandler replaces the cached choice.
 */
package tray;

import com.elviro.common.ExtendedProperties;
import com.elviro.common.PlatformUtils;
import com.elviro.vpn.common.ConfigProperties;

public class TrayIconFactory {

    private static boolean firstCall = true;
    private static TrayIconHandler handler = null;
    
    /** Get tray icon handler depending on the Java version. */
    public static TrayIconHandler getHandler() {
        // return the existing instance
        if (handler != null) {
            return handler;
        }
        // Defaults to "true" when the setting is missing. For example, on Windows with Java
        // "1.6.0" and the setting false, the first branch fails and AWT is chosen if the tray is
        // supported.
        boolean useThirdParty = new ExtendedProperties(ConfigProperties.getProperties()).getBoolean("useThirdPartyTrayicon", "true");
        
        // on first call, store the property "useThirdPartyTrayicon"
        if (firstCall) {
            // Writes the resolved value back, so a missing setting is stored as "true"; this
            // happens only on the first call.
            ConfigProperties.setString("useThirdPartyTrayicon", "" + useThirdParty);
            firstCall = false;
        }
        if (PlatformUtils.isWindows() && (useThirdParty || PlatformUtils.getJavaVersion().startsWith("1.5"))) {
            handler = JeansTrayIcon.getInstance();
        }
        else if (PlatformUtils.getJavaVersion().startsWith("1.6") && AwtTrayIcon.isSupported()) {
            handler = AwtTrayIcon.getInstance();
        }
        // Returns null when neither branch matches; handler then stays null, so the next call runs
        // the selection again.
        return handler;
    }
    
    public static void setHandler(TrayIconHandler newHandler) {
        handler = newHandler;
    }
}
