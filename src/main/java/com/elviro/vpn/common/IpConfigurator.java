/*
 * Gives the local virtual network interface its address. openTunDevice opens the tun/tap adapter
 * to learn the device name, which configureLocalAddress stores in the local PeerInfo before
 * applying a fixed address. applyAddressCommands builds netsh command lines on Windows or an
 * ifconfig line elsewhere, runs them in turn and restores client routes afterwards;
 * setAddressAndReport turns its return code into events, directly or on a new thread through
 * setAddressAsync. The configuring flag keeps two runs from overlapping, and lastCommands lets
 * client mode skip commands that already succeeded.
 */
package com.elviro.vpn.common;

import app.logging.LogConfig;
import app.util.ProcessRunner;
import com.elviro.common.PlatformUtils;
import com.elviro.vpn.common.type.PeerInfo;
import route.RouteManager;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Setup ip address for new allocated virtual ip address
 */

public class IpConfigurator {
	private static Logger log = LogConfig.getLogger(IpConfigurator.class);

	private static IpConfigurator instance = null;

	private volatile boolean configuring = false;

	// Store last command line
	private String[] lastCommands = { "", "", "", "" };

	public static IpConfigurator getInstance() {
		if (instance == null) {
			instance = new IpConfigurator();
		}
		return instance;
	}

	public void clearLastCommands() {
		for (int i = 0; i < lastCommands.length; i++) {
			lastCommands[i] = "";
		}
	}

	public boolean isDeviceEmpty(Properties cfg) {
		String deviceStr = cfg.getProperty("device");
		if (deviceStr != null && !deviceStr.trim().equals("")) {
			return false;
		}
		return true;
	}

	public String openTunDevice(String last, boolean closeWhenDone)
			throws Exception {
		byte[] name = null;
		// Both branches use a zero-filled 256-byte buffer; a given name is copied to its start in
		// the platform's file name encoding.
		if (last == null || last.trim().equals("")) {
			name = new byte[256];
		} else {
			name = new byte[256];
			byte[] lastBytes = last.getBytes(System.getProperty(
					"sun.jnu.encoding", "UTF-8"));
			System.arraycopy(lastBytes, 0, name, 0, lastBytes.length);
		}

		// The same buffer carries the requested name in and the device name out
		int fd = TunTap.getInstance().openAdapter(name, name.length, 3, name,
				name.length);
		// A negative descriptor posts event 0 with code -1 and the message, then throws.
		if (fd < 0) {
			String error = "Open Virtual Network Device/Interface error!Please the core log for detail information.";
			log.fatal(error);
			EventMessage.postEventWithArgs(0, -1, error, null);
			throw new Exception(error);
		}
		if (closeWhenDone) {
			TunTap.getInstance().closeAdapter();
		}
		int len = 0;
		// The name ends at the first zero byte; for example, tap0 followed by zeros gives tap0.
		while (len < name.length && name[len] != 0) {
			len++;
		}
		return new String(name, 0, len, System.getProperty("sun.jnu.encoding",
				"UTF-8"));
	}

	/**
	 * Set local virtual ip address
	 * 
	 * @throws Exception
	 * 
	 */
	public void configureLocalAddress() throws Exception {
		String connection = this.openTunDevice(null, true);

		PeerInfo.getLocalInfo().setNicName(connection);
		PeerInfo.getLocalInfo().setHostname("168.1.1.1");
		PeerInfo.getLocalInfo().setNetmask("255.255.255.0");
		setAddressAndReport();
	}

	private int applyAddressCommands(PeerInfo peerInfo) {
		synchronized (this) {
			// A second caller gets -2 while a run is in progress; this return is outside the try,
			// so it neither clears the flag nor restores routes.
			if (configuring) {
				return -2;
			}
			configuring = true;
		}

		try {
			// A missing hostname or NIC name returns 1, which setAddressAndReport treats as
			// success.
			if (peerInfo.getHostname() == null) {
				return 1;
			}
			if (peerInfo.getNicName() == null
					|| peerInfo.getNicName().trim().equals("")) {
				return 1;
			}

			String commands[] = new String[10];

			int j = 0;

			if (PlatformUtils.isWindows()) {
				commands[j++] = "netsh interface ip set address \""
						+ peerInfo.getNicName() + "\" static "
						+ peerInfo.getHostname() + " " + peerInfo.getNetmask();
				if (peerInfo.getNote() != null) {
					// On Windows a non-null note appends the note and the timeout to the set
					// address line.
					commands[0] += " " + peerInfo.getNote() + " "
							+ peerInfo.getTimeoutSeconds();
				}
				if (!peerInfo.getLocalAddress().equals("127.0.0.1")) {
					commands[j++] = "netsh interface ip set dns name=\""
							+ peerInfo.getNicName() + "\" source=static "
							+ peerInfo.getLocalAddress();
				}
			} else {
				commands[j++] = "ifconfig " + peerInfo.getNicName() + " "
						+ peerInfo.getHostname() + " netmask "
						+ peerInfo.getNetmask() + "  mtu "
						+ ConfigProperties.getInt("mtu", 1447);
				if (peerInfo.getNote() != null) {
					commands[0] += " metric " + peerInfo.getTimeoutSeconds();
				}
				if (PlatformUtils.needsBroadcastUp()) {
					commands[0] += " broadcast + up";
				}
			}

			// The loop ends at the first null slot; at most two commands are built above.
			for (int i = 0; i < commands.length; i++) {
				try {
					Runtime runner = Runtime.getRuntime();
					if (commands[i] == null) {
						break;
					}
					// Skips a command identical to the last successful one, in client mode only;
					// since slots are filled only on Windows, nothing is skipped on other
					// platforms.
					if (ClientState.getInstance().isClientMode()
							&& lastCommands[i].equals(commands[i])) {
						if (log.isDebugEnabled()) {
							log.debug("Skip command:" + commands[i]);
						}
						continue;
					}

					if (log.isDebugEnabled()) {
						log.debug("command line:/" + commands[i] + "/");
					}

					Process pr = runner.exec(commands[i]);
					// The child's input is closed at once; none of these commands is given any
					// input.
					pr.getOutputStream().close();
					ProcessRunner output = new ProcessRunner(pr);
					output.setEcho(false);
					output.startOutput();

					try {
						int exitVal = pr.waitFor();
						// A nonzero exit clears the slot, so the same command runs again next
						// time, and stops the remaining commands with -1.
						if (exitVal != 0) {
							if (log.isDebugEnabled()) {
								log.debug("run command error!");
							}
							if (PlatformUtils.isWindows()) {
								log.warn("Set ip address error!Please make sure the \"Local Area Connection\" is correct. Current connection name is \""
										+ peerInfo.getNicName() + "\"");
								log.warn("If the connection name is wrong, please change vpn-x virtual device connection name to an English string.");
							} else {
								log.warn("Set ip address error!");
							}
							lastCommands[i] = "";
							return -1;
						}
						if (log.isDebugEnabled()) {
							log.debug("******************process stop******************");
							log.debug("Process return code:" + exitVal);

						}
						if (PlatformUtils.isWindows()) {
							lastCommands[i] = commands[i];
						}
					} catch (Exception e) {
						lastCommands[i] = "";
						log.fatal(e, e);
						return -1;
					}
				} catch (IOException e) {
					lastCommands[i] = "";
					log.error(e, e);
					return -1;
				}
			}
			return 0;
		} finally {
			this.configuring = false;
			// Runs after both success and failure: in client mode, with processClientRouteTable
			// unset or true, RouteManager restores the routes.
			if (ClientState.getInstance().isClientMode()) {
				if (ConfigProperties.getBoolean("processClientRouteTable",
						true)) {
					RouteManager.restoreRoutes();
				}
			}
		}
	}

	public void setAddressAsync() {
		new IpSetupThread().start();
	}

	public void setAddressAndReport() {
		int returnCode = applyAddressCommands(PeerInfo.getLocalInfo());

		// Only -1 is reported as a failure, as event 5 with code -1 and a platform-specific
		// message; -2 is silent, and 0 or 1 post a plain event 5.
		if (returnCode < 0) {
			if (returnCode == -1) {
				// Error
				String message = "";
				if (PlatformUtils.isWindows()) {
					message = "Set ip address unsuccessfully!Maybe it will not disturb you.";
				} else {
					message = "Set ip address unsuccessfully!Please check your system, we recommend you reboot your system.";
				}
				log.warn(message);
				EventMessage.postEventWithArgs(5, -1, message, null);
			}
		} else {
			// Success
			EventMessage.postEvent(5);
		}
	}

	class IpSetupThread extends Thread {
		@Override
		public void run() {
			setAddressAndReport();
		}
	}
}
