package com.elviro.vpn.common;

import app.dns.DnsBinding;
import app.dns.Zone;
import app.dns.ZoneManager;
import records.AddressRecord;
import records.ARecord;
import records.SoaRecord;
import app.logging.LogConfig;
import app.persistence.DataAccess;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Serves a DNS zone for vdns.vpn.example that maps the zone apex and the name server to the local
 * host's address, and each stored user's name to that user's IP. start binds the listen address,
 * builds the zone, registers it with ZoneManager and starts refresh. addRecord and removeRecord
 * change the zone only after start has succeeded, and stop halts refresh and clears the started
 * flag.
 */
public class DnsServerManager {
	private static Logger log = LogConfig.getLogger(DnsServerManager.class);

	private boolean started = false;
	private static DnsServerManager instance = null;
	private Zone dnsServer = null;

	public static DnsServerManager getInstance() {
		if (instance == null) {
			instance = new DnsServerManager();
		}
		return instance;
	}

	public void buildZone() {
		// Guarded by started, so a running zone is never rebuilt; after stop, the next start
		// builds a new zone and adds it to the manager again.
		if (started) {
			return;
		}
		String domain = "vpn.example";
		dnsServer = new Zone("vdns." + domain, new SoaRecord(
				// Domain
				"vdns." + domain,
				// HostName
				"vdns." + domain,
				// RootEmailName
				"root.one.vdns." + domain,
				// Serial number for data edition
				11,
				// Refresh Seconds
				28800,
				// Retry Seconds
				7200,
				// Expiration Seconds
				604800,
				// MinimumTTL Seconds
				86400));

		dnsServer.addRecord("", new ARecord(0,
				PeerInfo.getLocalInfo().getHostname()));

		// Add server
		dnsServer.addRecord("server", new ARecord(0,
				PeerInfo.getLocalInfo().getHostname()));

		// Every User row returned by the persistence query becomes one A record under its
		// username.
		Iterator iter = DataAccess.iterate2("from User", (Hashtable) null);
		User user = null;
		while (iter.hasNext()) {
			user = (User) iter.next();
			dnsServer.addRecord(user.getUsername(),
					new ARecord(0, user.getIp()));
		}
	}

	public void addRecord(String hostname, String ip) {
		if (!started) {
			return;
		}
		AddressRecord aRec = new ARecord(0, ip);
		dnsServer.addRecord(hostname, aRec);
	}

	public void removeRecord(String hostname) {
		if (!started) {
			return;
		}
		dnsServer.removeRecord(hostname);
	}

	public void start() {
		if (started) {
			return;
		}
		try {
			String localAddr = "";
			// Dynamic local peers listen on the value from getSecretKey, others on their hostname;
			// an unresolvable name is only logged and startup continues.
			if (PeerInfo.getLocalInfo().isDynamic()) {
				localAddr = PeerInfo.getLocalInfo().getSecretKey();
			} else {
				localAddr = PeerInfo.getLocalInfo().getHostname();
			}
			try {
				DnsBinding.setListenAddress(InetAddress.getByName(localAddr));
			} catch (UnknownHostException uhe) {
				log.error(uhe, uhe);
			}

			ZoneManager manager = ZoneManager.getInstance();
			buildZone();
			manager.addZone(dnsServer);
			manager.startRefresh();
			// Set last, so any Throwable above leaves started false and a later start call retries
			// from the beginning.
			started = true;
		} catch (Throwable t) {
			log.error(t, t);
		}
	}

	public void stop() {
		ZoneManager.getInstance().stopRefresh();
		started = false;
	}
}
