/*
 * Checks whether a host name or address belongs to this machine and lists the interface addresses
 * that are not on an ignore list. A host string is first tested by prefix or name, then resolved
 * and compared with every address the local host name resolves to. Resolution failures are logged
 * and reported as not local instead of being thrown.
 */
package app.net2;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

public class AddressUtil {
	private static Logger log = LogConfig.getLogger(AddressUtil.class);
	public static boolean isLocalAddress(String host){
		if (host.startsWith("127.") || host.equalsIgnoreCase("localhost"))
			return true;
		
		try {
			InetAddress address = InetAddress.getByName(host);
			return isLocalAddress(address);
		} catch (UnknownHostException e) {
			log.error(e, e);
		}
		return false;
	}
	public static boolean isLocalAddress(InetAddress address){
		boolean local = false;
		try {
			Vector localAddrs = new Vector();
			InetAddress localhost = InetAddress.getLocalHost();
			// Only addresses that the machine's host name resolves to count; an interface address
			// outside that set is reported as not local.
			InetAddress[] addr_array = InetAddress.getAllByName(localhost.getHostName());
			for (int i = 0; i < addr_array.length; ++i){
				if (addr_array[i].equals(address)){
					return true;
				}
			}
		} catch (UnknownHostException e) {
			log.error(e, e);
		}
		return false;
	}
	
	/**
	 * Returns every address of every interface, loopback included, unless its getHostAddress text
	 * exactly equals a String in ignoredAddrs, which must not be null.
	 */
	public static List getNonLocalAddresses(List ignoredAddrs){
		List nonLocalAddrs = null;
		try{
			Enumeration nis = NetworkInterface.getNetworkInterfaces();
			NetworkInterface ni = null;
			InetAddress address = null;
			String addressStr = null;
			Enumeration inetAddresses;
			boolean ignored;
			String localIgnore;
			nonLocalAddrs = new Vector();
			while (nis.hasMoreElements()){
				ni = (NetworkInterface)nis.nextElement();
				inetAddresses = ni.getInetAddresses();
				while (inetAddresses.hasMoreElements()){
					address = (InetAddress)inetAddresses.nextElement();
					addressStr = address.getHostAddress();
					ignored = false;
					for (int i = 0, endI = ignoredAddrs.size(); i < endI; ++i){
						localIgnore = (String)ignoredAddrs.get(i);
						if (addressStr.equals(localIgnore)){
							//Ignore address
							ignored = true;
							break;
						}
					}
					if (!ignored){
						((Vector)nonLocalAddrs).addElement(addressStr);
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			// Any failure returns null instead of a partial list, so callers must check for null.
			nonLocalAddrs = null;
		}
		return nonLocalAddrs;
	}
	
	public static void testAddress(String address){
		System.out.println("ready to test address: " + address);
		try {
			// Resolution is tried first, so an unknown host prints a stack trace instead of a
			// result.
			InetAddress.getByName(address);
			System.out.println("isLocalAddress:" + isLocalAddress(address));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

	}
}
