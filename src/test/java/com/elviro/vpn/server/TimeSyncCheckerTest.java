package com.elviro.vpn.server;

import static org.junit.Assert.assertNotNull;

import com.elviro.vpn.common.EventDispatcher;

import event.ServerEvent;
import event.ServerEventListener;

import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.NtpServer;

/**
 * The time check asks the NTP stand-in (through ntp.NtpClient, host set by ntpServer). Without a
 * licence the expiry is long past, so the network time is later and event 1001 is posted.
 */
public class TimeSyncCheckerTest {

	@Test
	public void checkAsksNtpAndPostsLicenceExpiredWhenNetworkTimeIsPastExpiry() throws Exception {
		NtpServer ntp = new NtpServer(0, InetAddress.getLoopbackAddress()).start();
		final LinkedBlockingQueue<ServerEvent> events = new LinkedBlockingQueue<ServerEvent>();
		ServerEventListener listener = events::add;
		EventDispatcher.getInstance().addListener(listener);
		System.setProperty("ntpServer", "127.0.0.1:" + ntp.getPort());
		try {
			TimeSyncChecker checker = TimeSyncChecker.getInstance();
			checker.setLimit(1); // fire on this poll rather than after 10799 polls
			checker.poll();
			ServerEvent e;
			while ((e = events.poll(8, TimeUnit.SECONDS)) != null && e.subtype != 1001)
				;
			assertNotNull("no event 1001 from the time check", e);
		} finally {
			TimeSyncChecker.getInstance().setLimit(10799);
			System.clearProperty("ntpServer");
			EventDispatcher.getInstance().removeListener(listener);
			ntp.close();
		}
	}
}
