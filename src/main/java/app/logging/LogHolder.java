/*
 * Holds a class logger whose creation on class load triggers log4j configuration.
 */
package app.logging;

import org.apache.log4j.Logger;

public class LogHolder {
	private static Logger log = LogConfig.getLogger(LogHolder.class);
}
