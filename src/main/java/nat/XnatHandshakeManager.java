/*
 * Runs the client-to-client UDP handshake that opens a direct path through NAT between this client
 * and a peer. A HandshakeWorker sends a pre-handshake request over the control channel and waits
 * until a reply or request sets a target port in the peer's window; it then calls startHandshake
 * to send handshake data straight to the peer. onPacketReceived passes each incoming control type
 * to a handler, and the three synchronized maps keyed by MAC hex carry tokens between those
 * handlers. A matching handshake reply sets the peer's type to 1; type -1 marks a failed attempt,
 * and shouldHandshake limits retries by the peer's error count.
 */
package nat;

import app.logging.LogConfig;

import app.net2.MacUtils;
import app.net2.UdpListenerManager;

import com.elviro.common.DelimitedProperties;
import com.elviro.common.ThreadUtils;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.PacketListener;
import com.elviro.vpn.common.VpnControl;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * One cannot do punch over a NAT device who use symmetric mapping.
 * The nat device allocates a pair of IP:port, one for private endpoint,another for public endpoint.
 * The public endpoint's port is dynamic. That is another public endpoint will use a different port when client send packet to host other
 * than  the host that last packet from.
 */
public class XnatHandshakeManager implements PacketListener {
	private static Logger log =  LogConfig.getLogger(XnatHandshakeManager.class);
	/**
	 * Shared by every call to generateHandshakeData.
	 */
	private static final SecureRandom handshakeRandom = new SecureRandom();
	/**
	 * Handshake data expected from each peer, keyed by the peer's MAC in hex.
	 */
	public Map<String, String> pendingHandshakes = Collections.synchronizedMap(new HashMap<String,String>());
	
	/**
	 * Latest token and handshake address received in handshake data from each peer, keyed by MAC
	 * hex. When the same token arrives twice in a row, handleHandshakeData refreshes the peer and
	 * records its NAT type.
	 */
	public Map<String, StringPair> receivedHandshakes = Collections.synchronizedMap(new HashMap<String,StringPair>());

	/**
	 * Handshake data each peer sent in its pre-handshake reply, keyed by the peer's MAC in hex. Its
	 * handshake reply must carry the same.
	 */
	private Map<String, String> repliedHandshakes = Collections.synchronizedMap(new HashMap<String,String>());
	
	/**
	 * This client's own token, created once when the class loads. It is sent in every
	 * pre-handshake request and reply, every handshake data packet and every handshake reply, and
	 * peers compare it with the token they stored earlier.
	 */
	protected static String handshakeData = "";
	
	static {
		handshakeData = generateHandshakeData();
	}
	private static XnatHandshakeManager instance = null;
	
	/**
	 * Creates the single instance on first use and registers it with VpnControl as a packet
	 * listener, so later calls reuse that registration.
	 */
	public static XnatHandshakeManager getInstance() {
		if (instance == null) {
			instance = new XnatHandshakeManager();
			VpnControl.addListener(instance);
		}
		return instance;
	}
	
	private XnatHandshakeManager() {
	}
	
	/**
	 * Gives the peer its own UDP socket on first use. The default listener feeds packets into the
	 * VPN incoming queue, and its socket becomes the peer's backup channel, which carries
	 * pre-handshake messages and handshake data. Synchronized so the check and the set run for one
	 * caller at a time; the peer's total bytes field is set to the current time in milliseconds
	 * when the channel is created.
	 */
	private synchronized void assignToken(PeerInfo peer) {
		if (peer.getBackupChannel() == null){
			peer.setBackupChannel(UdpListenerManager.getInstance().startDefaultListener(VpnManager.getInstance().getIncomingQueue()).getSocket());
			peer.setTotalBytes(System.currentTimeMillis());
		}
	}
	
	
	
	/**
	 * Asks the peer, through the control channel, to start a handshake. The message carries this
	 * client's token and the target MAC.
	 */
	private void sendPreHandshakeRequest(PeerInfo peer) {
		byte[] mac = peer.getMacAddress();
		PeerInfo local = PeerInfo.getLocalInfo();
		String macStr =  MacUtils.bytesToHex(mac);
		
	    String data = "handshakedata"+"="+handshakeData+","+"targetvmac"+"="+macStr ;
		assignToken(peer);
		// Resetting window to 0 lets HandshakeWorker tell when a reply has set a fresh target
		// port. Clearing the effective address drops the one left from an earlier attempt.
		peer.setWindow(0);
		peer.setEffectiveAddress(null);
		// Goes out over the peer's backup channel, the same socket that the later handshake data
		// leaves from.
		VpnControl.sendControl(local, local.getInetAddress(), local.getMss(), VpnControl.TYPE_C2C_PRE_HANDSHAKE_REQUEST, data,peer.getBackupChannel());
		if (log.isDebugEnabled()) {
			log.debug("Send XnatPreHandshakeRequest:"+handshakeData);
		}
	}
	
	/**
	 * Answers a pre-handshake request with this client's own token. The peer stores that token in
	 * repliedHandshakes and later accepts only a handshake reply that carries it.
	 */
	private void sendPreHandshakeReply(PeerInfo peer) {
		if (peer == null) {
			log.warn("The PeerInfo is null");
			return;
		}
		
		byte[] mac = peer.getMacAddress();
		PeerInfo local = PeerInfo.getLocalInfo();
		String macStr =  MacUtils.bytesToHex(mac);
		String data = "handshakedata"+"="+handshakeData+","+"targetvmac"+"="+macStr;
		assignToken(peer);
		VpnControl.sendControl(local, local.getInetAddress(), local.getMss(), VpnControl.TYPE_C2C_PRE_HANDSHAKE_REPLY, data,peer.getBackupChannel());
		if (log.isDebugEnabled()) {
			log.debug("Send XnatPreHandshakeReply:"+handshakeData);
		}
	}
	
	public void clearHandshakes() {
		pendingHandshakes.clear();
		receivedHandshakes.clear();
		repliedHandshakes.clear();
	}
	
	/**
	 * Forgets all three stored tokens for one peer, so the next handshake with it starts from
	 * empty state.
	 */
	public void removeHandshake(byte[] mac) {
		pendingHandshakes.remove(MacUtils.bytesToHex(mac));
		receivedHandshakes.remove(MacUtils.bytesToHex(mac));
		repliedHandshakes.remove(MacUtils.bytesToHex(mac));
	}
	
	/**
	 * Records the token the peer will put in its handshake data, starts sending handshake data to
	 * the peer at once, then answers with a pre-handshake reply after a 20 ms pause.
	 */
	private void handlePreHandshakeRequest(PeerInfo peer,String data) {
		applyPreferredAddress(peer,data);
		byte[] mac = peer.getMacAddress();
		
		// This local variable hides the static field. The peer's token is therefore what gets
		// stored below, while sendPreHandshakeReply still sends this client's own token.
		String handshakeData = DelimitedProperties.getString(data, "handshakedata");			
			
		if (log.isDebugEnabled()) {
			log.debug("receiced handshake request :"+handshakeData+"/"+data);
		}
		// handleHandshakeData replies only when incoming handshake data carries this same token.
		pendingHandshakes.put(MacUtils.bytesToHex(mac), handshakeData);
		assignToken(peer);
		startHandshake(mac, false);
		ThreadUtils.sleep(20);
		sendPreHandshakeReply(peer);
		
	}
	
	/**
	 * The preferred IP is used only when the peer has no remote address yet. For NAT type 4, which
	 * shouldHandshake treats as symmetric NAT, the preferred port only fills an unset window, so a
	 * source port that handleHandshakeData took from a real packet is kept. For every other type
	 * the preferred port replaces the window. A nonzero window is what lets HandshakeWorker go on
	 * to startHandshake.
	 */
	private void applyPreferredAddress(PeerInfo peer,String data){
		int preferXnatPort = DelimitedProperties.getInt(data,"preferxnatport" );
		String preferXnatIp = DelimitedProperties.getString(data,"preferxnatip" );

		if (log.isDebugEnabled()) {
			log.debug("preferxnatport:"+preferXnatPort);
			log.debug("publicport:"+peer.getPort());
		}
		if(peer != null){
			// only take the preferred IP when the peer has no address yet
			if(peer.getRemoteAddress() == null)
				peer.setRemoteHost(preferXnatIp);
			
			if(peer.getKeepAlive() != 4)
				peer.setWindow(preferXnatPort);
			else if(peer.getWindow() == 0)				
				peer.setWindow(preferXnatPort);
		}
	}
	/**
	 * Keeps the token the peer sent in its reply. A later handshake reply from that peer is
	 * accepted only if it carries the same token.
	 */
	private void handlePreHandshakeReply(PeerInfo peer,String data) {
		if (peer == null)
			return;
		byte[] mac = peer.getMacAddress();
		repliedHandshakes.put(MacUtils.bytesToHex(mac), DelimitedProperties.getString(data, "handshakedata"));
		applyPreferredAddress(peer,data);
	}
	
	/**
	 * Tells a peer that its handshake data arrived and echoes back the address and port the data
	 * was sent to. The peer then adopts them as its effective address and window. No backup
	 * channel is passed here.
	 */
	private void sendHandshakeReply(byte[] macAddress,String reqAdd,int reqPort) {
		PeerInfo local = PeerInfo.getLocalInfo();
		StringBuilder sb = new StringBuilder();
		sb.append("handshakedata").append("=").append(handshakeData)
				.append(",").append("targetvmac").append("=").append(MacUtils.bytesToHex(macAddress))
				.append(",").append("handshakeaddress").append("=").append(reqAdd)
				.append(",").append("handshakeport").append("=").append(reqPort);
		VpnControl.sendControl(local, local.getInetAddress(), local.getMss(), VpnControl.TYPE_C2C_HANDSHAKE_REPLY, sb.toString(),null);
		if(log.isDebugEnabled())
			log.debug("Send XnatHandshakeReply:"+handshakeData);

	}
	
	/**
	 * For a peer of NAT type 4, the window becomes the packet's source port. For any known peer,
	 * the packet's source address becomes the effective address. The token is then compared with
	 * the last one stored for this MAC.
	 */
	private void handleHandshakeData(byte[] data,String inf,DatagramPacket packet) {
		
		
		//peer
		String peerHandshakeData = DelimitedProperties.getString(inf, "handshakedata");
		String reqAdd = DelimitedProperties.getString(inf, "handshakeaddress");
		int natType = DelimitedProperties.getInt(inf, "nattype");
		int reqPort =  DelimitedProperties.getInt(inf, "handshakeport");
		String publicAddress = packet.getAddress().getHostAddress();
		int publicPort = packet.getPort();
		//find peer
		PeerInfo peer = PeerInfo.findByMac(data);
		if(peer != null && peer.getKeepAlive() == 4)
			peer.setWindow(publicPort);
		if(peer != null)
			peer.setEffectiveAddress(packet.getAddress());
		String macStr = MacUtils.bytesToHex(data);
		
		// A new or changed token is only stored. The same token arriving again counts as
		// confirmation: the peer is refreshed and its keep-alive field takes the sender's NAT
		// type. Example: tokens A then A refresh the peer, while A then B only replace the entry.
		StringPair sh = receivedHandshakes.get(macStr);
		if(sh == null){
			receivedHandshakes.put(macStr,new StringPair(peerHandshakeData,reqAdd));			
			if (log.isDebugEnabled()) {
				log.debug("receiced new handshakedata :"+peerHandshakeData+"/"+publicAddress+":"+publicPort);
			}
		}else if(!sh.getFirst().equals(peerHandshakeData)){
			receivedHandshakes.put(macStr, new StringPair(peerHandshakeData,reqAdd));			
			if (log.isDebugEnabled())
				log.debug("receiced and refreshed handshakedata :"+peerHandshakeData+"/"+publicAddress+":"+publicPort);
		}else{
			if (log.isDebugEnabled()) {
				log.debug("receiced handshakedata :"+peerHandshakeData+"/"+publicAddress+":"+publicPort);
			}
			if(peer != null){
				peer.refresh();
				// A peer that is found by MAC and is also the local one means two hosts share a
				// MAC, so it is logged instead of updated.
				if(!peer.isLocal())
					peer.setKeepAlive(natType);
				else{
					log.error("The remote peer have the same mac????!!!");
					log.error("Remote:"+peer.describe());
					log.error("Local:"+PeerInfo.getLocalInfo().describe());
				}
			}
		}
		//I expect someone punch me.
		String expectHandshakeData = pendingHandshakes.get(MacUtils.bytesToHex(data));
		if(expectHandshakeData == null){
			return;
		}
		if(expectHandshakeData.equals(peerHandshakeData))
			sendHandshakeReply(data, reqAdd, reqPort);
		
		
	}
	
	private void sendHandshakeTo(PeerInfo peer,InetAddress address,int port) {
		sendHandshakeBurst(peer, address, port, false);		
	}
	
	/**
	 * With the storm setting on (default true), a direct target, NAT type 4 and a peer type other
	 * than 1, packets go to a spread of ports around the target, because such a NAT picks a new
	 * public port for each destination. Example: burst 10 makes startPort -5, so for port 40000
	 * the loop covers 39995 through 40009, fifteen packets 10 ms apart. Ports at or below 0 are
	 * skipped.
	 */
	private void sendHandshakeBurst(PeerInfo peer,InetAddress address,int port,boolean viaDns) {
		if (address == null) {
			log.error("can't get the peer public address.Peer:"+peer);
			return;
		}
		
		int burst = 1;
		int startPort = 0;
		
		boolean symmetricBurst = ConfigProperties.getBoolean("enableTraverseSymmetricNATWithPackageStorm", true);
		if(symmetricBurst && !viaDns && peer.getKeepAlive() == 4 && peer.getType() != 1){
			burst = 10;
			startPort -= (burst/2);
		}
		
		for(int i = startPort ;i < burst;i ++){
			if(port + i <= 0)
				continue;
			StringBuilder sb = new StringBuilder();
			// Each packet names the address and port it was sent to, so the receiver can echo them
			// back in sendHandshakeReply.
			sb.append("handshakedata").append("=").append(handshakeData)
			.append(",").append("nattype").append("=")
					.append(PeerInfo.getLocalInfo().getKeepAlive())
					.append(",").append("handshakeaddress").append("=")
						.append(address.getHostAddress())
					.append(",").append("handshakeport").append("=")
						.append(port + i);
			VpnControl.sendControlTo(address, port + i, VpnControl.TYPE_C2C_HANDSHAKE_DATA, sb.toString(),peer.getBackupChannel());
			if (log.isDebugEnabled()) {
				log.debug("Send XnatHandshakeData:"+handshakeData+" through "+address+"/"+(port + i));
			}
			if(burst > 1){
				ThreadUtils.sleep(10);		
			}
		}
	}
	
	/**
	 * Sends handshake data after shouldHandshake allows it, and that check may reset a failed peer
	 * to type 0. With viaDns set, only the effective address and window are used. Otherwise, when
	 * both sides have a remote host, each non-blank '#'-separated name in the peer's label, except
	 * its hostname, is resolved and sent one packet on the port held in the peer's MTU field. The
	 * effective address is then tried as well.
	 */
	public void startHandshake(byte[] peerMac,boolean viaDns) {
		PeerInfo peer = PeerInfo.findByMac(peerMac);
		PeerInfo local = PeerInfo.getLocalInfo();
		if(!shouldHandshake(peer))
			return;
		
		if (peer == null) {
			return;
		}
		if(viaDns){
			sendHandshakeTo(peer,peer.getEffectiveAddress(),peer.getWindow());
			return;
		}
		if(peer.getRemoteHost() != null && local.getRemoteHost() != null){
			String publicNames = peer.getLabel();
			// A null label becomes "#", which yields no non-blank names, so no lookups happen.
			if(publicNames == null)
				publicNames = "#";
			String[] dns = publicNames.split("#");
        	for(int i = 0;i < dns.length;i ++){
        		String dnsName = dns[i];
        		if(dnsName.trim().equals(""))
        			continue;
        		InetAddress address = null;
            	try {
            		if(peer.getHostname().equals(dnsName))
            			continue;
					address = InetAddress.getByName(dnsName);
					
            	} catch (UnknownHostException e) {
            		// A name that fails to resolve is logged and skipped. The remaining names and
            		// the final send still go ahead.
            		log.error(e+" \nHost is:"+dnsName,e);
            		continue;
            	}
            	sendHandshakeBurst(peer,address,peer.getMtu(),true);
        	}
        }
        sendHandshakeTo(peer,peer.getEffectiveAddress(),peer.getWindow());
	}
	
	/**
	 * Masking with Long.MAX_VALUE clears the sign bit, so the token is a non-negative decimal
	 * string from 0 up to 9223372036854775807.
	 */
	public static String generateHandshakeData() {
		return ""+(handshakeRandom.nextLong() & Long.MAX_VALUE);
	}
	@Override
	public void onPacketReceived(int type, byte[] info1, String info2, byte[] info3, DatagramPacket packet) {
		try{
			if(!PeerInfo.getLocalInfo().isClient())
				return;
			PeerInfo peer = PeerInfo.findByMac(info1);
			if(peer != null && peer.isSecure())
				return;
			switch(type) {
			case VpnControl.TYPE_C2C_PRE_HANDSHAKE_REQUEST:{	
				// A request from an unknown MAC triggers a STUN query for that MAC instead of a
				// handshake.
				if(peer == null){
					VpnControl.sendStunQuery(info1);
					return;
				}
				handlePreHandshakeRequest(peer,info2);
			}
			break;				
			case VpnControl.TYPE_C2C_PRE_HANDSHAKE_REPLY:
				handlePreHandshakeReply(peer,info2);
				break;
			case VpnControl.TYPE_C2C_HANDSHAKE_DATA:{
					handleHandshakeData( info1,info2,packet);
			}
				break;
			case VpnControl.TYPE_C2C_HANDSHAKE_REPLY:
				String reqAdd = DelimitedProperties.getString(info2, "handshakeaddress");
				int reqPort =  DelimitedProperties.getInt(info2, "handshakeport");
				String replyData = DelimitedProperties.getString(info2, "handshakedata");
				// The reply is accepted only when its token equals the one this peer gave in its
				// pre-handshake reply. The peer then becomes type 1, and its effective address and
				// window take the address and port at which the peer received this client's
				// handshake data.
				if (peer != null && replyData != null && replyData.equals(repliedHandshakes.get(MacUtils.bytesToHex(info1)))) {
					peer.setType(1);
					peer.setEffectiveAddress(InetAddress.getByName(reqAdd));
					if(log.isDebugEnabled())
						log.debug("Set prefer Xnat IP:"+reqAdd);
					peer.setWindow(reqPort);
				}
				if (log.isDebugEnabled()) {
					log.debug(PeerInfo.obtainByMac(info1)+"/ Xnat ok");
				}
				// The peer is refreshed whether or not the token matched.
				if (peer != null)
					peer.refresh();
				break;
			default:;
			}
		}catch(UnknownHostException e){
			log.error(e,e);
		}
	}
	
	/**
	 * Starts a new thread on each call, but only when the local side has a nonzero send count and
	 * uses UDP.
	 */
	public void startHandshakeWorker(PeerInfo peer) {
		if(PeerInfo.getLocalInfo().getSendCount() == 0|| !PeerInfo.getLocalInfo().isUdp())
			return;
		
		
		HandshakeWorker hw = new HandshakeWorker(peer.getMacAddress());
		hw.start();

	}
	
	/**
	 * Drives one handshake attempt for the peer whose MAC it holds. It uses sleeps to watch fields
	 * that the packet handlers set.
	 */
	private class HandshakeWorker extends Thread {
		private byte[] peerData = null;
		
		public HandshakeWorker(byte[] peerData) {
			super();
			this.peerData = peerData;
		}
		
		@Override
		public void run() {
			PeerInfo peer = PeerInfo.findByMac(peerData);
			int counter = 0;
			// Polls once a second for a remote address and drops the attempt after the eleventh
			// sleep without one.
			while (peer.getRemoteAddress() == null) {
				ThreadUtils.sleep(1000);
				counter ++;
				if (counter > 10) {
					return;
				}
			}
			
			if(!shouldHandshake(peer))
				return;
			
			if (peer.getRemoteAddress() == null) {
				return;
			}

			sendPreHandshakeRequest(peer);
			boolean goAhead = false;
			// Up to 20 checks 500 ms apart, about 10 s in all, for a reply that sets a nonzero
			// window. Interrupted sleeps are ignored.
			for (counter = 0; counter < 20; counter ++) {
				try {
					sleep(500);
				} catch(InterruptedException e) {
				}
				
				if (peer.getWindow() != 0) {
					goAhead = true;
					break;
				}
			}
			// Without a reply, a peer still at type 0 is marked -1, so shouldHandshake limits the
			// next try.
			if (!goAhead) {
				if(peer.getType() == 0)
					peer.setType(-1);
				return;
			}
			
			// Runs two rounds of handshake data, each after 1 s and followed by 5 s, and stops
			// early once a handshake reply has set type 1. A peer still at type 0 afterwards is
			// marked failed.
			for (int i = 0; i < 2; i ++) {
				try {
					sleep(1000);
					if(peer.getType() == 1)
						break;
					startHandshake(peerData,false);
					sleep(5000);
				}catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(peer.getType() == 0)
				peer.setType(-1);
		}
	}

	/**
	 * The peer and force arguments are not used; each call just sends STUN info.
	 */
	private void refreshVpnState(PeerInfo peer,boolean force){
		VpnControl.sendStunInfo();
	}
	
	/**
	 * Only type -1 peers are limited, by an error count that this method reads and sometimes
	 * resets but never raises. For NAT type 4, a retry is allowed at counts 1 and 6; a count such
	 * as 101 resets the count to 0 and skips, and other counts skip. For other NAT types, a count
	 * of 1 mod 3 such as 4 allows a retry, while 5 does not. An allowed retry sets type back to 0
	 * and sends STUN info.
	 */
	private boolean shouldHandshake(PeerInfo peer){
		if(peer == null)
			return false;
		if(peer.getType() == -1){
			//The peer is behind symmetric nat device,send query to it regular.
			if(peer.getKeepAlive() == 4){
				if(peer.getErrorCount() < 10 && peer.getErrorCount() % 5 == 1)
				{
					peer.setType(0);
					this.refreshVpnState(peer,true);
				}
				else{
					if(peer.getErrorCount() % 100 == 1)
						peer.setErrorCount(0);
					else
						peer.setType(-1);
					return false;
				}
			}else{
				if(peer.getErrorCount() % 3 == 1)
				{
					peer.setType(0);
					this.refreshVpnState(peer,true);
				}
				else{
					//Non-symmetric NAT: skip this attempt.
					peer.setType(-1);
					return false;
				}
			}
		}
		
		return true;
		
	}
}
