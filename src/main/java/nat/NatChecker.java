/*
 * Finds out what kind of NAT the local peer is behind by asking a STUN server from a background
 * thread, and stores the result as the local peer's keep-alive value. A new thread is started only
 * if no check is running, no NAT type is recorded yet, and the Java version does not start with
 * 1.4. The thread retries every 30 seconds until a type is found, moving to the next server on
 * each try. When a type is found and the peer is ready, it sends the STUN info.
 */
package nat;

import app.logging.LogConfig;

import com.elviro.common.PlatformUtils;
import com.elviro.common.ThreadUtils;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.VpnControl;
import com.elviro.vpn.common.type.PeerInfo;

import org.apache.log4j.Logger;

public class NatChecker {

	private static NatChecker instance = null;

	private static Logger LOG = LogConfig.getLogger(NatChecker.class);

	private static boolean running = false;

	private final static String[] stunServers;

	private static int serverIndex;

	
	static {
		// The list is trimmed as a whole and written back to the configuration, but entries are
		// not trimmed one by one.
		String servers = ConfigProperties.getStringOrDefault("stunServers",
				"stun.xten.com,jstun.javawi.de").trim();
		stunServers = servers.split(",");
		ConfigProperties.setString("stunServers", servers);
		serverIndex = 0;
	}

	public static NatChecker getInstance() {
		if (instance == null) {
			instance = new NatChecker();
		}
		return instance;
	}

	public void startNatCheck() {

		if (running) {
			return;
		}
		// A keep-alive of 0 means no NAT type has been detected yet, so a nonzero value means the
		// work is already done.
		if (PeerInfo.getLocalInfo().getKeepAlive() != 0) {
			return;
		}

		// java 1.4 does not support this feature
		if (PlatformUtils.getJavaVersion().startsWith("1.4")) {
			return;
		}

		new NatCheckThread().start();
	}

	private class NatCheckThread extends Thread {
		@Override
		public void run() {

			// The flag is static, so it is shared by every checker thread.
			if (running) {
				return;
			}
			LOG.info("Check NAT Type");

			running = true;

			try {
				while (true) {
					PeerInfo localInfo = PeerInfo.getLocalInfo();
					if (localInfo.getKeepAlive() == 0) {
						checkNatType();
						// when stun server check failed, try next stun server
						// next time
						serverIndex++;
						if (serverIndex >= stunServers.length) {
							serverIndex = 0;
						}
					}

					// This exits once any NAT type has been stored; otherwise the loop sleeps 30
					// seconds and tries again.
					if (localInfo.getKeepAlive() != 0) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("NAT type:"
									+ NatType.describeNatType(localInfo.getKeepAlive()));
						}

						if (localInfo.isReady()) {
							VpnControl.sendStunInfo();
						}

						return;
					}
					ThreadUtils.sleep(30000L);
				}
			} finally {
				// Clearing the flag here, even after an exception, lets startNatCheck start a new
				// check later.
				running = false;
			}
		}

	}

	private void checkNatType() {
		try {

			if (LOG.isDebugEnabled()) {
				LOG.debug("Ready to check NAT type");
			}

			StunClient stunClient = new StunClient(
					stunServers[serverIndex], 3478);
			NatResult natResult = stunClient.detect();
			PeerInfo localInfo = PeerInfo.getLocalInfo();
			// Each flag is checked in turn, so if more than one is true, the last match wins.
			if (natResult.isFullCone()) {
				localInfo.setKeepAlive(NatType.FULL_CONE);
			}

			if (natResult.isRestrictedCone()) {
				localInfo.setKeepAlive(NatType.RESTRICTED_CONE);
			}

			if (natResult.isPortRestrictedCone()) {
				localInfo.setKeepAlive(NatType.PORT_RESTRICTED_CONE);
			}

			if (natResult.isSymmetric()) {
				localInfo.setKeepAlive(NatType.SYMMETRIC);
			}

			// An error leaves keep-alive at 0 unless a flag was set, so the thread tries again
			// with the next server.
			if (natResult.getError() != null) {
				// ignore error
				return;
			}

		} catch (Exception e) {
			LOG.debug(e, e);
		}

	}

	public static void main(String[] args) {

		NatChecker natChecker = NatChecker.getInstance();
		natChecker.startNatCheck();

	}
}
