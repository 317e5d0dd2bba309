package com.elviro.vpn.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elviro.vpn.common.type.PeerInfo;

import event.ServerEvent;
import event.ServerEventListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.DdnsServer;

/**
 * The server learns its public address from the check-IP page (the DDNS stand-in, set by
 * dyndns.checkip before DynDnsClient's shared instance is made) and posts event 3.
 */
public class FetchTokenTest {

	@Test
	public void serverWithoutRemoteHostLearnsItFromTheCheckIpPage() throws Exception {
		// VpnManager loads the native core from the working directory
		Files.copy(new File("../libvpnxcore.so").toPath(), new File("libvpnxcore.so").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		DdnsServer web = new DdnsServer(0).start();
		System.setProperty("dyndns.checkip", "http://127.0.0.1:" + web.getPort() + "/");
		final LinkedBlockingQueue<ServerEvent> events = new LinkedBlockingQueue<ServerEvent>();
		ServerEventListener listener = events::add;
		EventDispatcher.getInstance().addListener(listener);
		PeerInfo me = PeerInfo.getLocalInfo();
		String before = me.getRemoteHost();
		me.setRemoteHost(null);
		try {
			VpnManager.getInstance().fetchToken();
			ServerEvent e;
			while ((e = events.poll(5, TimeUnit.SECONDS)) != null && e.subtype != 3)
				;
			assertNotNull("no event 3", e);
			assertEquals("127.0.0.1", me.getRemoteHost());
			assertEquals("127.0.0.1", me.getRemoteAddress().getHostAddress());
		} finally {
			me.setRemoteHost(before);
			EventDispatcher.getInstance().removeListener(listener);
			System.clearProperty("dyndns.checkip");
			web.close();
		}
	}
}
