/*
 * Opens URLs and local paths with the operating system's own tools, choosing the command by
 * platform. browse hands a URL to rundll32 on Windows, to osascript or the running OpenProxy on
 * Mac, and to the first installed browser found with which elsewhere. browsePath and openWithShell
 * pass a path to the Windows shell, and startCommand runs a path through cmd.exe. On Windows,
 * StreamGobbler threads drain the output and error streams of each started process while the
 * caller waits for it to exit. Errors are logged, printed or shown in a dialog rather than thrown.
 */
package com.elviro.common.ui.viewer;

import app.logging.LogConfig;

import com.elviro.common.PlatformUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class SystemBrowserLauncher extends BrowserLauncher {
	
	/* (non-Javadoc)
	 * @see com.elviro.common.ui.viewer.BrowserLauncher#browse(java.net.URL)
	 */
	@Override
	public Process browse(URL url) {
		// The Windows branch blocks in waitFor until rundll32 exits, and the gobblers drain its
		// streams so a full pipe buffer cannot stall it.
		if (PlatformUtils.isWindows()) {
			Process p = null;
			try {
				
				String cmds[] = { "rundll32.exe", "url.dll,FileProtocolHandler", url.toString() };
				Runtime rt = Runtime.getRuntime();
				if (logger.isDebugEnabled())
					logger.debug("Executing " + cmds[0] + " " + cmds[1]
							+ " " + cmds[2]);
				p = rt.exec(cmds);
				// If the calling thread also needs to read a large amount
				// of input from the process, a separate thread should be
				// created
				new StreamGobbler(p.getErrorStream(), "ERROR").start();
				new StreamGobbler(p.getInputStream(), "OUTPUT").start();
				int exitValue = p.waitFor();
				if (logger.isDebugEnabled())
					logger.debug("ExitValue: " + exitValue);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else if (PlatformUtils.isMac()) {
			// With no proxy holding the port, osascript is run directly without waiting for it;
			// otherwise the URL is forwarded to the proxy as a url request.
			if (!OpenProxy.isOpenProxyExist()) {
				try {
					String[] cmd = new String[] { "/usr/bin/osascript", "-e",
							"open location \"" + SystemOpener.escapeAppleScript(String.valueOf(url)) + "\"" };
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
			}else{
				OpenProxy.sendOpenRequest(OpenProxy.URL_TYPE, url.toString());
			}

		} else {
			String errMsg = "Error attempting to launch web browser";
			// assume Unix or Linux
			try {

				String[] browsers = { "firefox", "opera", "konqueror",
						"epiphany", "mozilla", "netscape" };
				String browser = null;
				// Stops at the first name that which finds, so the array order is the preference
				// order.
				for (int count = 0; count < browsers.length && browser == null; count++)
					if (Runtime.getRuntime().exec(
							new String[] { "which", browsers[count] })
							.waitFor() == 0)
						browser = browsers[count];
				// This exception, like any launch failure, is caught below and shown to the user
				// in a dialog.
				if (browser == null)
					throw new Exception("Could not find web browser");
				else
					Runtime.getRuntime().exec(new String[] { browser,
							url.toString() });
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(null, errMsg + ":\n"
						+ t.getLocalizedMessage());
			}
		}

		// Every branch ends here, so callers always receive null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elviro.common.ui.viewer.BrowserLauncher#browsePath(java.net.URL)
	 */
	@Override
	public Process browsePath(URL url) {
		// Only the URL's path component is used.
		openWithShell(url.getPath());
		return null;
	}
	
	public SystemBrowserLauncher() {
		super();
	}

	public void openViaProxy(String path) {
		// Falls back to SystemOpener, which chooses its command from the os.name property, when
		// not on Mac or when no proxy is running.
		if (PlatformUtils.isMac() && OpenProxy.isOpenProxyExist()) {
			OpenProxy.sendOpenRequest(OpenProxy.URL_TYPE, path);
		} else {
			SystemOpener.openInDefaultBrowser(path);
		}
	}

	public void startCommand(String path) {
		try {

			Process p = null;
			 if (PlatformUtils.isWindows9x()) {
				String cmds[] = { "cmd.exe", "/C", path };
				Runtime rt = Runtime.getRuntime();
				if (logger.isDebugEnabled())
					logger.debug("Executing " + cmds[0] + " " + cmds[1] + " "
							+ cmds[2]);
				p = rt.exec(cmds);
			} else if (PlatformUtils.isWindowsNT()
					|| PlatformUtils.isWindows2000()
					|| PlatformUtils.isWindowsXP()) {
				// The start command takes its first quoted argument as the window title, so the
				// dummy title keeps the quoted path from being read as one.
				String cmds[] = { "cmd.exe", "/C", "start", "\"dummy\"",
						"\"" + path + "\"" };
				Runtime rt = Runtime.getRuntime();
				if (logger.isDebugEnabled())
					logger.debug("Executing " + cmds[0] + " " + cmds[1] + " "
							+ cmds[2] + " " + cmds[3] + " " + cmds[4]);
				p = rt.exec(cmds);
			} else if (PlatformUtils.isWindowsVista()
					|| PlatformUtils.isWindows7()) {
				String cmds[] = { "cmd.exe", "/C", "start", "\"dummy\"",
						"\"" + path + "\"" };
				Runtime rt = Runtime.getRuntime();
				if (logger.isDebugEnabled())
					logger.debug("Executing " + cmds[0] + " " + cmds[1] + " "
							+ cmds[2] + " " + cmds[3] + " " + cmds[4]);
				p = rt.exec(cmds);
			}

			// No Windows version matched, so nothing was started.
			if (p == null) {
				if (logger.isDebugEnabled())
					logger.debug("The underlying Windows version is unknown.");
				return;
			}

			// Note: If the calling thread also needs to read a large amount
			// of input from the process, a separate thread should be
			// created.
			new StreamGobbler(p.getErrorStream(), "ERROR").start();
			new StreamGobbler(p.getInputStream(), "OUTPUT").start();
			int exitValue = p.waitFor();
			if (logger.isDebugEnabled())
				logger.debug("ExitValue: " + exitValue);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


	protected void openWithShell(String path) {
		try {
			Process p = null;
			 // Only the listed Windows versions run a command; elsewhere p stays null and the
			 // method returns without starting anything.
			 if (  PlatformUtils.isWindows9x()||PlatformUtils.isWindowsNT()
					|| PlatformUtils.isWindows2000()
					|| PlatformUtils.isWindowsXP()
					|| PlatformUtils.isWindowsVista()
					|| PlatformUtils.isWindows7()) {
				String cmds[] = { "rundll32.exe", "SHELL32.DLL,OpenAs_RunDLL",path };
				Runtime rt = Runtime.getRuntime();
				if (logger.isDebugEnabled())
					logger.debug("Executing " + cmds[0] + " " + cmds[1] + " "
							+ cmds[2]);
				p = rt.exec(cmds);
			}

			if (p == null) {
				if (logger.isDebugEnabled())
					logger.debug("The underlying Windows version is unknown.");
				return;
			}

			// Note: If the calling thread also needs to read a large amount
			// of input from the process, a separate thread should be
			// created.
			new StreamGobbler(p.getErrorStream(), "ERROR").start();
			new StreamGobbler(p.getInputStream(), "OUTPUT").start();
			// Blocks the caller until the shell process exits.
			int exitValue = p.waitFor();
			if (logger.isDebugEnabled())
				logger.debug("ExitValue: " + exitValue);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * A worker thread that reads a process stream and prints each line.
	 */
	class StreamGobbler extends Thread {
		/**
		 * Holds the stream and the label printed before each line, which is ERROR or OUTPUT in
		 * this class.
		 */
		InputStream is;

		String name;

		StreamGobbler(InputStream is, String name) {
			this.is = is;
			this.name = name;
		}

		/**
		 * receive the output,and then print to System.out.
		 */
		@Override
		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				// Runs until the process closes the stream, echoing each line to standard output
				// as name>line.
				while ((line = br.readLine()) != null)
					System.out.println(name + ">" + line);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Static, so it is set when the class loads, before any method above can use it.
	 */
	private static Logger logger = LogConfig
			.getLogger(SystemBrowserLauncher.class);
}
