/*
 * Configures log4j once, lazily, on whichever getLogger call comes first, and hands out loggers
 * whose levels are set from system properties. The initialized flag, checked under the class lock,
 * turns later calls into no-ops until resetLogConfig clears it. The file-name and copy-out setters
 * take effect only when they are called before the first logger is requested or before a reset.
 */
package app.logging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Configures log4j from the config file on first use; when the file
 * is missing, a bundled default is copied out (or the basic
 * configuration is used). Loggers are obtained through
 * 
 * LogConfig.getLogger() function call.
 */
public class LogConfig {
	private static String configFile = "logconfig.properties";
	private static boolean initialized = false;
	private static boolean createDefaultConfig = true;
	private static boolean usingDefaultConfig = false;
	
	private static void initLogConfig(){
		synchronized (LogConfig.class) {
			if (!initialized){
				// A relative name resolves against the working directory, so a file there takes
				// precedence over the bundled resource.
				File f = new File(configFile);
				if (f.exists()){
					PropertyConfigurator.configure(configFile);
				} else {
					usingDefaultConfig = true;
					System.out.println("Use default log config");
					configFile = "logconfig.properties";
					if (createDefaultConfig) {
						// The resource is looked up relative to this class's package and copied
						// line by line in ISO-8859-1, the encoding Java properties files use; the
						// written copy is then loaded.
						InputStream is = LogConfig.class.getResourceAsStream(configFile);
						BufferedWriter out = null;
						try {
							BufferedReader in = new BufferedReader(new InputStreamReader(is, "8859_1"));
							FileOutputStream fos = new FileOutputStream(configFile);
							out = new BufferedWriter(new OutputStreamWriter(fos, "8859_1"));
							String line;							
							while ((line = in.readLine()) != null) {
							    out.write(line);
							    out.newLine();
							}
							out.close();
							out = null;
							PropertyConfigurator.configure(configFile);
						} catch (Exception e){
							// Any failure while copying or loading falls back to log4j's basic
							// console configuration, so logging still works.
							e.printStackTrace();
							BasicConfigurator.configure();
						} finally {
							try {
								if (out != null)
									out.close();
								if (is != null)
									is.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					} else {
						BasicConfigurator.configure();
					}
				}
				// Set even after a fallback, so a failed copy is not retried until resetLogConfig
				// is called.
				initialized = true;
			}
		}
	}
	
	public static void resetLogConfig(){
		initialized = false;
		// Rereads the current config file name, which setConfigFile may have changed since the
		// first load.
		initLogConfig();//reload the log4j config
	}
	
	public static Logger getLogger(Class clazz){
		Logger log = Logger.getLogger(clazz);
		initLogConfig();
		// Without the debug property, each class logger is forced to WARN, or to INFO when
		// defaultLogLevel is anything else, overriding the file; for example,
		// defaultLogLevel=DEBUG gives INFO.
		if (System.getProperty("birdssoftaproxy.debug", null) == null){
			String logLevel = System.getProperty("defaultLogLevel", "WARN");
			if (logLevel.equalsIgnoreCase("WARN"))
				log.setLevel(Level.WARN);
			else
				log.setLevel(Level.INFO);
		}
		return log;
	}
	
	public static Logger getLogger(String name){
		Logger log = Logger.getLogger(name);
		initLogConfig();
		// Named loggers are forced to WARN unless the debug property is set; defaultLogLevel is
		// not consulted here.
		if (System.getProperty("birdssoftaproxy.debug", null) == null){
			log.setLevel(Level.WARN);
		}
		return log;
	}
	
	public static boolean isDebugEnabled(){
		// Returns false whatever the configuration or the debug property.
		return false;
	}

	public static String getConfigFile() {
		return configFile;
	}

	public static void setConfigFile(String configFile) {
		LogConfig.configFile = configFile;
	}

	public static boolean isCreateDefaultConfig() {
		return createDefaultConfig;
	}

	public static void setCreateDefaultConfig(boolean createDefaultConfig) {
		LogConfig.createDefaultConfig = createDefaultConfig;
	}
	
}
