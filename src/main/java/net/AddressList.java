package net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Utility class for storing and matching host/IP addresses.
 *
 * <p>Entries ending with a dot are address prefixes, entries starting
 * with a dot are host name suffixes, and two addresses separated by a
 * colon or whitespace form a range, for example:</p>
 *
 * <pre>192.168.0.100
 * 192.168.
 * 192.168.0.0:192.168.254.254</pre>
 *
 */
public class AddressList implements Cloneable
{
	/**
	 * Each entry is Object[]{spec text, InetAddress or null, start Long, end Long}. hostMap holds
	 * only single-host specs, and suffixes holds only specs that start with a dot.
	 */
	Hashtable hostMap;
	Vector entries;
	Vector suffixes;
	boolean resolve = true;

	/**
	 * Creates an empty address list.
	 */
	public AddressList()
	{
		entries = new Vector();
		hostMap = new Hashtable();
		suffixes = new Vector();
	}


	/**
	 * Attempts to parse a candidate IP address specification and adds
	 * it to the list if valid.
	 *
	 * @param spec    IP address/range specification
	 *
	 * @return true if specification is valid and was added
	 */
	public synchronized boolean add(String spec)
	{
		if (spec == null)
			return false;
		spec = spec.trim();
		if (spec.length() == 0)
			return false;

		if (spec.charAt(spec.length() - 1) == '.') {

			int[] octets = parseOctets(spec);
			if (octets == null)
				return false;

			long start = 0L, end = 0L;
			for (int i = 0; i < 4; ++ i) {

				if (octets[i] >= 0)
					start += (((long) octets[i]) << (8 * (3 - i)));
				else {
					// The first missing octet and every one after it are filled with 255 in end.
					end = start;
					while (i < 4)
						end += (255L << (8 * (3 - i ++)));
					break;
				}
			}

			Object[] entry = new Object[] { spec, null, new Long(start), new Long(end) };
			entries.addElement(entry);
			return true;

		} else
		if (spec.charAt(0) == '.') {

			suffixes.addElement(spec);
			// Suffix entries have no range, so they can match only through matchesSuffix.
			entries.addElement(new Object[] { spec, null, null, null });

		} else {

			// Whitespace or a colon splits a range; only the first two tokens are used.
			StringTokenizer st = new StringTokenizer(spec, " \t\r\n\f:");
			if (st.countTokens() > 1) {

				Object[] entry = new Object[] { spec, null, null, null };
				resolveRange(entry, st.nextToken(), st.nextToken());
				entries.addElement(entry);

			} else {

				Object[] entry = new Object[] { spec, null, null, null };
				entries.addElement(entry);
				hostMap.put(spec, entry);
				resolveEntry(entry);
			}
		}
		return true;
	}


	/**
	 * Adds an address to the list.
	 *
	 * @param address   InetAddress to be added
	 */
	public synchronized void addAddress(InetAddress address)
	{
		long longAddress = addressToLong(address);
		// Non-IPv4 addresses are stored as 0 by addressToLong.
		entries.addElement(new Object[] { address.getHostName(), address, new Long(longAddress), new Long(longAddress) });
	}


	/**
	 * Adds a range of IP addresses to the list as a single entry.
	 *
	 * @param start   start of IP address range
	 * @param end     end of IP address range
	 */
	public synchronized void addRange(InetAddress start, InetAddress end)
	{
		entries.addElement(new Object[] {
				start.getHostAddress() + ":" + end.getHostAddress(),
				null, new Long(addressToLong(start)), new Long(addressToLong(end))});
	}


	/**
	 * Determines whether the address list contains a particular IP address
	 * or host name.
	 *
	 * @param hostSpec IP address/name to be matched
	 *
	 * @return true iff specified IP address/host name is contained in list
	 *
	 * @see #matches
	 */
	public synchronized boolean contains(String hostSpec)
	{
		return matches(hostSpec, true);
	}


	/**
	 * Determines whether the address list contains a particular IP address
	 * or host name.
	 *
	 * @param hostSpec IP address/name to be matched
	 * @param allowDNSLookup if true, a lookup will be done on host names
	 *
	 * @return true iff specified IP address/host name is contained in list
	 *
	 * @see #contains
	 */
	public synchronized boolean matches(String hostSpec, boolean allowDNSLookup)
	{
		// Checks run from cheapest to costliest: exact spec, suffix, dotted number, and then a DNS
		// lookup only when allowed.
		if (entries.size() == 0)
			return false;

		hostSpec = hostSpec.trim();
		if (hostSpec.length() == 0)
			return false;

		// First check whether host name matches precisely
		if (containsHost(hostSpec))
			return true;

		// Next check whether it matches any suffix
		if (matchesSuffix(hostSpec))
			return true;

		// Then check whether it's simple dots numeric IP
		long ipAddress = ipToLong(hostSpec);
		// A numeric address is decided by the ranges alone and never reaches DNS.
		if (ipAddress >= 0)
			return containsAddress(ipAddress);

		// Finally, do DNS lookup to see whether host matches list
		if (allowDNSLookup) {
			// A name that cannot be resolved counts as no match.
			try {
				return matchesAddress(InetAddress.getByName(hostSpec));
			} catch (UnknownHostException ex) {}
		}
		return false;
	}


	/**
	 * Determines whether the address list contains a particular IP address
	 * or host name.
	 *
	 * <p>No DNS lookup done, only the IP address need to match, not the host
	 * name.</p> 
	 *
	 * @param address InetAddress to be matched
	 *
	 * @return true iff specified IP address/host name is contained in list
	 *
	 * @see #contains
	 */
	public synchronized boolean matchesAddress(InetAddress address)
	{
		// Suffixes and specs are compared here against the dotted address text, not the host name.
		if (matchesSuffix(address.getHostAddress()))
			return true;

		if (containsHost(address.getHostAddress()))
			return true;

		return containsAddress(addressToLong(address));
	}


	/**
	 * Returns an array listing all hosts in the address list.
	 *
	 * @return array of host names, same order as they were added
	 */
	public synchronized String[] getHostNames()
	{
		String[] array = new String[entries.size()];
		for (int i = 0; i < array.length; i ++)
			array[i] = (String) ((Object[]) entries.elementAt(i))[0];
		return array;
	}


	/**
	 * Removes an entry from the address list.
	 *
	 * @param hostOrIPAddress host to be removed
	 *
	 * @return true iff host was in list and was removed
	 */
	public synchronized boolean remove(String hostOrIPAddress)
	{
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			Object[] entry = (Object[]) e.nextElement();
			// Only the first entry with this exact spec text is removed, together with its suffix
			// and its hostMap key.
			if (hostOrIPAddress.equals(entry[0])) {
				entries.removeElement(entry);
				suffixes.removeElement(hostOrIPAddress);
				hostMap.remove(hostOrIPAddress);
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns a string representation of the list of host names.
	 *
	 * @return "; " separated string of host names/ranges of ip addresses
	 */
	public String toString()
	{
		String[] hosts = getHostNames();
		if (hosts.length == 0)
			return "";

		String out = hosts[0];
		for (int i = 1; i < hosts.length; i ++)
			out = out +  "; " + hosts[i];
		return out;
	}


	/**
	 * Returns a cloned object that's a copy of this one.
	 *
	 * @return a clone of this object
	 */
	public Object clone()
	{
		// The vectors and table are copied, but the entry arrays inside them are shared. resolve
		// is not copied, so the copy starts with true.
		AddressList list = new AddressList();
		list.entries = (Vector) entries.clone();
		list.suffixes = (Vector) suffixes.clone();
		list.hostMap = (Hashtable) hostMap.clone();
		return list;
	}


	private synchronized boolean containsAddress(long ipAddress)
	{
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			Object[] entry = (Object[]) e.nextElement();
			Long start = entry[2] == null ? null : (Long) entry[2];
			Long end = entry[3] == null ? null : (Long) entry[3];
			// Bounds are inclusive; entries without a start are skipped.
			if (start != null && start.longValue() <= ipAddress && end.longValue() >= ipAddress)
				return true;
		}
		return false;
	}


	private boolean containsHost(String hostOrIPAddress)
	{
		return hostMap.containsKey(hostOrIPAddress);
	}


	private boolean matchesSuffix(String hostOrIPAddress)
	{
		for (Enumeration e = suffixes.elements(); e.hasMoreElements();)
			if (hostOrIPAddress.endsWith((String) e.nextElement()))
				return true;
		return false;
	}


	private void resolveEntry(Object[] entry)
	{
		long ipAddress = ipToLong((String) entry[0]);
		// Numeric specs become a one-address range; anything else is handed to HostResolver.
		if (ipAddress >= 0)
			entry[2] = entry[3] = new Long(ipAddress);
		else
			(new HostResolver(entry)).resolve(resolve);
	}


	private void resolveRange(Object[] entry, String from, String to)
	{
		long fromAddress, toAddress;
		if ((fromAddress = ipToLong(from)) >= 0 && (toAddress = ipToLong(to)) >= 0) {

			entry[2] = new Long(fromAddress);
			entry[3] = new Long(toAddress);

		} else
			(new HostResolver(entry, from, to)).resolve(resolve);
	}


	/* package */ static long addressToLong(InetAddress address)
	{
		long ip = 0L;
		byte[] b = address.getAddress();
		// Only four-byte addresses convert. The mask turns a signed byte such as -64 back into
		// 192.
		if (b.length == 4) {
			for (int i = 0; i < 4; i ++)
				ip += ((((long) b[i]) & 0xFF) << (8 * (3 - i)));
			return ip;
		} else
			return 0L;
	}


	/* package */ long ipToLong(String addressString)
	{
		// First check for simple IP address format (nnn.mmm.xxx.yyy)
		long ip = 0L;
		// charAt(0) needs a non-empty string; anything not starting with a digit is treated as
		// non-numeric.
		if (! Character.isDigit(addressString.charAt(0)))
			return -1L;

		int[] octets = parseOctets(addressString);
		if (octets == null)
			return -1L;

		for (int i = 0; i < octets.length; i ++)
			ip += ((long) (octets[i] >= 0 ? octets[i] : 0)) << (8 * (3 - i));

		return ip;
	}


	/* package */ static int[] parseOctets(String addressString)
	{
		// First check for simple IP address format (nnn.mmm.xxx.yyy)
		int[] octets = new int[] { -1, -1, -1, -1 };
		int which = 0;
		StringTokenizer st = new StringTokenizer(addressString, ".");
		// More than four parts is invalid. StringTokenizer drops empty parts, so "1..2" reads as
		// 1,2.
		if (st.countTokens() > 4)
			return null;

		while (st.hasMoreTokens()) {
			try {
				// A part outside 0..255 makes the whole address invalid.
				int octet = Integer.parseInt(st.nextToken());
				if (octet < 0 || octet > 255)
					return null;
				octets[which ++] = octet;
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		return octets;
	}
}
