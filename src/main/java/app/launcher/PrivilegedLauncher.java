/*
 * Starts the client on macOS with administrator rights. launch first checks the install location
 * and starts a background disk-permission repair. When the admin right is already held, it
 * installs the logo and loads the tap kernel extension in this process, then returns. Otherwise it
 * closes the single-instance lock, starts a proxy viewer, optionally warns the user, and
 * relaunches with two arguments built from the working directory. That relaunch is direct once
 * fixedPermission is set, or privileged after grantFixedPermissions; this branch always ends in
 * System.exit, with xLaunchTime guarding against relaunch loops.
 */
package app.launcher;

import app.crypto.PbeCipher;

import app.updater.NativeFiles;

import app.i18n.LocalizedMessages;

import app.logging.LogConfig;

import com.elviro.common.ThreadUtils;
import com.elviro.common.PlatformUtils;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.gui.MainFrame;

import glguerin.authkit.Authorization;
import glguerin.authkit.Privilege;
import glguerin.authkit.imp.macosx.MacOSXAuthorization;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import ipc.SingleInstance;

import org.apache.log4j.Logger;

public class PrivilegedLauncher {

	private static Logger log = LogConfig
			.getLogger(PrivilegedLauncher.class);

	/**
	 * Decrypts the command fragments used for the relaunch arguments and for one of the privileged
	 * commands.
	 */
	private static PbeCipher messages = PbeCipher.getInstance();

	public static void launch() {
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System
				.setProperty("authkit.imp",
						"glguerin.authkit.imp.macosx.MacOSXAuthorization");

		String directory = System.getProperty("user.dir");
		// When the program runs from under /Volumes/VPN-X rather than an installed copy, it shows
		// an install hint and exits before anything else runs.
		if (directory != null && directory.startsWith("/Volumes/VPN-X")) {
			JOptionPane
					.showMessageDialog(
							null,
							"Please install VPN-X before use it.\nJust drag VPN-X to Applications folder",
							"Please install VPN-X first",
							JOptionPane.WARNING_MESSAGE);
			System.exit(0);
		}

		// Runs in its own thread and is not waited for.
		repairDiskPermissionsAsync();

		// acquire sudo authorization
		Authorization authToUse = new MacOSXAuthorization();
		Privilege privilegeNeeded = new Privilege(
				"system.privilege.admin");

		// When the admin right is already held, setup happens in this process and launch returns
		// normally.
		if (authToUse.isAvailable(privilegeNeeded)) {
			log.info("You are super user.");

			if (PlatformUtils.isMac()) {
				// load logo
				NativeFiles.cleanupTempFiles();
				ClientState clientState = ClientState.getInstance();
				boolean needUpdateLicense = !clientState
						.isClientMode();
				// Passes true when ClientState is not in client mode.
				NativeFiles.installLogo(needUpdateLicense);
				ThreadUtils.sleep(100L);
			}
			// load kext
			loadKernelExtension();
			ThreadUtils.sleep(200L);
		} else {
			log.warn("You are restricted user.");
			String launchCommandPart1 = messages.decrypt("");
			String launchCommandPart2 = messages.decrypt("");
			// Both elements are the working directory plus a decrypted fragment; exec treats the
			// first as the program and the second as its argument.
			String[] arguments = new String[] {
					directory + launchCommandPart1,
					directory + launchCommandPart2 };
			// Releases the single-instance lock before any relaunch, so the new process is not
			// blocked by this one.
			SingleInstance.close();
			startProxyViewer();

			// The warning appears only when showSuperuserWarning is true; cancelling the first
			// dialog exits without relaunching.
			boolean showSuperuserWarning = ConfigProperties.getBoolean(
					"showSuperuserWarning", false);
			if (showSuperuserWarning
					&& JOptionPane.showConfirmDialog(MainFrame.instance,
							LocalizedMessages
									.getBundleString("vpn",
											"needSuperuserWarning"),
							LocalizedMessages
									.getGlobalString("confirm"),
							JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
				System.exit(0);
			} else {
				// Answering No to the second dialog turns the warning off for later launches.
				if (showSuperuserWarning
						&& JOptionPane.showConfirmDialog(
								MainFrame.instance,
								LocalizedMessages
										.getBundleString(
												"vpn",
												"showSuperuserWarning"),
								LocalizedMessages
										.getGlobalString("message"),
								JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
					ConfigProperties.setString("showSuperuserWarning", "false");
				}

				// Once permissions were fixed, relaunch directly; a relaunch
				// within 10 seconds of the previous one is taken as a launch
				// loop and resets the flag instead.
				String reGrantFlag = "fixedPermission";
				if (ConfigProperties.getBoolean(reGrantFlag, false)) {
					String previousLaunchTimeString = ConfigProperties
							.getStringOrDefault("xLaunchTime", "0");
					long xLaunchTime = 0;
					try {
						xLaunchTime = Long
								.parseLong(previousLaunchTimeString);
					} catch (NumberFormatException ex) {
						log
								.error("Did you modify the configuration file by hand.Your previousLaunchTimeString is wrong.Please contact Contoso.");
					}
					long currentTime = System.currentTimeMillis();
					// Only a previous launch within 10 seconds either way counts as a loop. A
					// stored 1,000,000 and a current 1,005,000 differ by 5,000, so the flag is
					// cleared and the process exits. An unparsable value leaves 0, which never
					// matches.
					if (currentTime - xLaunchTime < 10000
							&& currentTime - xLaunchTime > -10000) {
						ConfigProperties.setString("xLaunchTime", String
								.valueOf(System.currentTimeMillis()));
						ConfigProperties.setBoolean(reGrantFlag, false);
						log
								.error("Launch dead lock, reset permission,please restart the server by hand");
						System.exit(0);
					}

					try {
						// Relaunches without asking for authorization and records the time for the
						// next start's loop check; on IOException, control falls through to the
						// authorized path.
						Runtime.getRuntime().exec(arguments);
						ConfigProperties.setString("xLaunchTime", String
								.valueOf(System.currentTimeMillis()));
						System.exit(0);
					} catch (IOException ex1) {
						log.warn(ex1, ex1);
					}
				}

				try {
					// Passing true allows the user to be asked for authorization before the
					// permission commands and the privileged relaunch. Any failure is logged, and
					// the process still exits.
					authToUse.authorize(privilegeNeeded, true);
					grantFixedPermissions(authToUse);

					authToUse.execPrivileged(arguments);
					ConfigProperties.setString("xLaunchTime", String
							.valueOf(System.currentTimeMillis()));
				} catch (Throwable t) {
					log.warn(t, t);
				}
				System.exit(0);
			}
		}
	}

	/**
	 * Runs four privileged commands relative to the working directory. It makes macosx_driver
	 * root:wheel, runs a decrypted command, and makes JavaApplicationStub root:wheel with mode
	 * 555. It then sets fixedPermission so that later launches relaunch directly.
	 */
	private static void grantFixedPermissions(Authorization authToUse) {
		String currentRunningDirectory = System.getProperty("user.dir");
		String kernelDaemonPathName = currentRunningDirectory
				+ "/macosx_driver";
		String[] kernelDaemonPermissionParameter = new String[] {
				"/usr/sbin/chown", "-R", "root:wheel", kernelDaemonPathName };
		String[] decryptedCommandParameter = new String[] {
				messages.decrypt(""),
				messages.decrypt(""),
				currentRunningDirectory
						+ messages.decrypt("") };
		String[] stubPermissionParameter = new String[] {
				"/usr/sbin/chown",
				"-R",
				"root:wheel",
				currentRunningDirectory
						+ "/../../MacOS/JavaApplicationStub", };
		String[] stubPermissionParameter2 = new String[] {
				"/bin/chmod",
				"555",
				currentRunningDirectory
						+ "/../../MacOS/JavaApplicationStub", };
		authToUse.execPrivileged(kernelDaemonPermissionParameter);
		authToUse.execPrivileged(decryptedCommandParameter);
		authToUse.execPrivileged(stubPermissionParameter);
		authToUse.execPrivileged(stubPermissionParameter2);
		ConfigProperties.setBoolean("fixedPermission", true);
	}

	private static void repairDiskPermissionsAsync() {
		new Thread() {
			public void run() {
				// The repair runs only when /tmp does not exist.
				boolean isCrashed = (new File("/tmp").exists());
				if (!isCrashed) {
					try {
						Runtime
								.getRuntime()
								.exec("diskutil repairpermissions /");
					} catch (IOException ine) {
						log.error(ine, ine);
					}
				}
			}
		}.start();
	}

	/**
	 * Starts the viewer as a separate JVM using the working directory's lib folder and does not
	 * wait for it; only a failure to start is logged.
	 */
	private static void startProxyViewer() {
		String command = "java -cp lib/vpnx.jar:lib/log4j.jar com.elviro.common.ui.viewer.OpenProxy";
		try {
			Runtime.getRuntime().exec(command);
		} catch (IOException ioe) {
			log.error(ioe, ioe);
		}
	}

	/**
	 * if not running on mac, or tap driver not found, returns without affecting
	 * the OS
	 * 
	 */
	private static void loadKernelExtension() {
		try {
			if (PlatformUtils.isMac()) { // avoid effects on non OSX
				File driver = new File("macosx_driver/common/tap.kext");
				// Returns without changes when tap.kext is absent; the relative paths assume the
				// working directory contains macosx_driver.
				if (driver.exists()) {
					// chown
					Runtime
							.getRuntime()
							.exec("chown -R root:wheel macosx_driver");
					ThreadUtils.sleep(100L);
					// chmod
					Runtime
							.getRuntime()
							.exec(
									"chmod -R 755 macosx_driver/common");
					ThreadUtils.sleep(100L);

					// kext load
					Runtime
							.getRuntime()
							.exec(
									"kextload macosx_driver/common/tap.kext");
				}
			}
		} catch (IOException ex) {
			log.error(ex, ex);
		}
	}

}
