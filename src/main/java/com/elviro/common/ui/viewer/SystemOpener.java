package com.elviro.common.ui.viewer;

import app.logging.LogConfig;

import com.elviro.common.PlatformUtils;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SystemOpener {
	private static Logger logger = LogConfig.getLogger(SystemOpener.class);

	/**
	 * Escapes text for use inside an AppleScript string literal.
	 */
	static String escapeAppleScript(String text) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again: a"b\c becomes a\"b\\c, and a null text becomes the string null.
		return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static void openLocation(String addr, String type) {
        try {
            if (PlatformUtils.isMac()) {
                // /usr/bin/osascript -e 'tell application "Finder"' -e 'open
                // location "smb://10.0.0.2/sharefolder"' -e 'end tell'
                String[] cmd = new String[] { "/usr/bin/osascript", "-e", "tell application \"Finder\"", "-e",
                        "open location \"" + escapeAppleScript(type + "://" + addr) + "\"", "-e", "end tell" };
                Runtime.getRuntime().exec(cmd);

                if (logger.isDebugEnabled()) {
                    logger.debug("run command :");
                    for (int i = 0; i < cmd.length; i++) {
                        logger.debug(cmd[i] + "");
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    public static void openInDefaultBrowser(String url) {
        String osName = System.getProperty("os.name");

        try {
            if (osName.startsWith("Mac OS")) {
                try {
                    String[] cmd = new String[] { "/usr/bin/osascript", "-e",
                            "open location \"" + escapeAppleScript(url) + "\"" };
                    Runtime.getRuntime().exec(cmd);

                    if (logger.isDebugEnabled()) {
                        logger.debug("run command :");
                        for (int i = 0; i < cmd.length; i++) {
                            logger.debug(cmd[i] + "");
                        }
                    }
                } catch (IOException e) {
                    logger.error(e);
                }
            } else if (osName.startsWith("Windows")) {
                Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
            } else { // assume Unix or Linux
                String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
                String browser = null;
                // The first browser that which reports with exit status 0 is used; if none is
                // found, the exception below is logged.
                for (int count = 0; count < browsers.length && browser == null; count++)
                    if (Runtime.getRuntime().exec(new String[] { "which", browsers[count] }).waitFor() == 0) {
                        browser = browsers[count];
                    }
                if (browser == null) {
                    throw new Exception("Could not find web browser");
                } else {
                    Runtime.getRuntime().exec(new String[] { browser, url });
                }
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
	}
}
