package net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the host name(s) of an AddressList entry by DNS and fills in the entry: entry[1] the
 * address of a single host, entry[2]/entry[3] the start and end of its range. A name that does
 * not resolve leaves the entry without a range.
 */
class HostResolver implements Runnable {
	private final Object[] entry;
	private final String from;
	private final String to;

	HostResolver(Object[] entry) {
		this(entry, null, null);
	}

	HostResolver(Object[] entry, String from, String to) {
		this.entry = entry;
		this.from = from;
		this.to = to;
	}

	/** Resolves in a daemon thread of its own when inBackground, else before returning. */
	void resolve(boolean inBackground) {
		if (inBackground) {
			Thread t = new Thread(this, "HostResolver " + entry[0]);
			t.setDaemon(true);
			t.start();
		} else {
			run();
		}
	}

	public void run() {
		try {
			if (from == null) {
				InetAddress address = InetAddress.getByName((String) entry[0]);
				Long ip = new Long(AddressList.addressToLong(address));
				entry[1] = address;
				entry[3] = ip;
				entry[2] = ip; // set last: a reader takes a non-null start as a whole range
			} else {
				Long start = new Long(AddressList.addressToLong(InetAddress.getByName(from)));
				Long end = new Long(AddressList.addressToLong(InetAddress.getByName(to)));
				entry[3] = end;
				entry[2] = start; // set last: a reader takes a non-null start as a whole range
			}
		} catch (UnknownHostException e) {
		}
	}
}
