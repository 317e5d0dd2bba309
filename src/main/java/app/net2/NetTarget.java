/*
 * Describes a network endpoint as an address, port and protocol name, and converts lists of them
 * to and from text such as protocol=udp,port=53;protocol=tcp,port=80;. Parsed targets carry no
 * address. Equality looks only at port and protocol family.
 */
package app.net2;

import java.net.InetAddress;
import java.util.List;
import java.util.Vector;

import com.elviro.common.DelimitedProperties;

public class NetTarget {
	private String hostAddress = null;
	private int port = 0;
	private String protocol = "";
	private InetAddress address = null;
	
	public NetTarget(InetAddress address, int port){
		this(address, port, "");
	}
	public NetTarget(InetAddress _address, int _port, String _protocol){
		this.address = _address;
		// hostAddress is derived only here; setAddress does not update it, so the two can differ
		// after construction.
		if (address != null)this.hostAddress = this.address.getHostAddress();
		this.port = _port;
		this.protocol = _protocol;
	}
	
	public String toString(){
		return hostAddress + "/" + port;
	}
	public InetAddress getAddress() {
		return address;
	}
	
	public void setAddress(InetAddress address) {
		this.address = address;
	}
	
	public String getHostAddress() {
		return hostAddress;
	}
	
	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public boolean equals(Object obj){
		if (this == obj) return true;
		if (!(obj instanceof NetTarget)) return false;
		NetTarget dest = (NetTarget)obj;
		//Compare protocol and port
		if (!dest.protocol.equals(this.protocol)){
			if (!((dest.protocol.toLowerCase().startsWith("tcp") &&
					this.protocol.toLowerCase().startsWith("tcp")) ||
					(dest.protocol.toLowerCase().indexOf("udp") >= 0 &&
							this.protocol.toLowerCase().indexOf("udp") >=0))){
				return false;
			}
		}
		if (dest.getPort() != this.port) return false;
		
		return true;
	}
	public static Vector parseTargets(String targetList){
		Vector dests = new Vector();
		// Each entry is read with DelimitedProperties; a missing protocol defaults to udp, while a
		// missing or non-numeric port makes parseInt throw for the whole list.
		String[] tt = targetList.split(";");
		for (int i = 0; i < tt.length; ++i){
			String protocol = DelimitedProperties.getString(tt[i], "protocol");
			if (protocol == null) protocol = "udp";
			int port = Integer.parseInt(DelimitedProperties.getString(tt[i], "port"));
			NetTarget target = new NetTarget(null, port, protocol);
			dests.addElement(target);
		}
		return dests;
	}
	public static String formatTargets(List targets){
		String contentStr = "";
		//Content is the targets info
		int secondPart = targets.size();
		NetTarget target;
		// Every target ends with a semicolon, and String.split drops the trailing empty piece when
		// the text is parsed back; an empty list yields an empty string.
		for (int i = 0; i < secondPart; ++i){
			target = (NetTarget)targets.get(i);
			contentStr += "protocol=" + 
			target.getProtocol() +
				"," +
				"port=" + 
				target.getPort() + "" + ";";
		}
		return contentStr;
	}
}
