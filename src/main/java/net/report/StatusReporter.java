package net.report;

import app.logging.LogConfig;
import app.poll.PollTaskBase;

import com.elviro.vpn.common.type.PeerInfo;

import org.apache.log4j.Logger;

/**
 * Server poll task (added by VpnManager in server mode) that reports the server's status: every
 * ten minutes of polls it logs how many peers are active, the server itself included.
 */
public class StatusReporter extends PollTaskBase {
	private static Logger logger = LogConfig.getLogger(StatusReporter.class);

	private static StatusReporter instance = null;

	public static synchronized StatusReporter getInstance() {
		if (instance == null) {
			instance = new StatusReporter();
		}
		return instance;
	}

	private StatusReporter() {
		setLimit(600);
	}

	public void poll() {
		if (!tick()) {
			return;
		}
		logger.info("Server status: " + PeerInfo.getActiveCount() + " active peer(s)");
	}
}
