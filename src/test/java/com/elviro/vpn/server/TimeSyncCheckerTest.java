package com.elviro.vpn.server;

import static org.junit.Assert.assertNotNull;

import com.elviro.vpn.common.EventDispatcher;

import event.ServerEvent;
import event.ServerEventListener;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.NtpServer;

/**
 * The time check asks the NTP stand-in on UDP port 123 (through ntp.NtpClient; a hosts file names
 * time-a.nist.gov and stdtime.gov.hk as this machine). Without a licence the expiry is long past,
 * so the network time is later and event 1001 is posted.
 */
public class TimeSyncCheckerTest {
	static { // before the first name lookup of this JVM (one JVM per test class)
		try {
			File hosts = new File("hosts.standin");
			Files.write(hosts.toPath(), "127.0.0.1 localhost time-a.nist.gov stdtime.gov.hk\n".getBytes());
			System.setProperty("jdk.net.hosts.file", hosts.getAbsolutePath());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Test
	public void checkAsksNtpAndPostsLicenceExpiredWhenNetworkTimeIsPastExpiry() throws Exception {
		NtpServer ntp = new NtpServer(123, InetAddress.getLoopbackAddress()).start();
		final LinkedBlockingQueue<ServerEvent> events = new LinkedBlockingQueue<ServerEvent>();
		ServerEventListener listener = events::add;
		EventDispatcher.getInstance().addListener(listener);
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
			EventDispatcher.getInstance().removeListener(listener);
			ntp.close();
		}
	}
}
