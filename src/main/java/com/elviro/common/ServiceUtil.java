/*
 * Queries and changes Windows service settings by running the sc command through ProcessRunner and
 * reading its text output. getStartType maps that output to one of the int constants.
 */
package com.elviro.common;

import org.apache.log4j.Logger;

import app.logging.LogConfig;
import app.util.ProcessRunner;

public class ServiceUtil {
	public static final int INVALID = -1;
	public static final int AUTO_START = 2;
	public static final int DEMAND_START = 3;
	public static final int DISABLED = 4;

	private static Logger log = LogConfig.getLogger(ServiceUtil.class);

	public static int getStartType(String serviceName) {
		String cmd = ProcessRunner.nativeToolsPath() + "sc qc " + serviceName;
		String result = ProcessRunner.execute(cmd, false);

		// Tokens are checked in the order AUTO_START, DEMAND_START, DISABLED. If none is found, a
		// warning is logged and DISABLED is returned.
		if (result.indexOf("AUTO_START") > 0) {
			return AUTO_START;
		}
		if (result.indexOf("DEMAND_START") > 0) {
			return DEMAND_START;
		}
		if (result.indexOf("DISABLED") > 0) {
			return DISABLED;
		}

		log.warn("Can't find service (" + serviceName
				+ ") start type, return default starttype : disabled");
		return DISABLED;
	}

	public static void enableUi0Detect() {
		// Only on Windows: sets the UI0Detect service to start automatically, then starts it.
		if (PlatformUtils.isWindows()) {
			String str = "sc config UI0Detect start= auto";
			ProcessRunner.execute(str, false);
			ProcessRunner.execute("net start UI0Detect", false);
		}
	}
}
