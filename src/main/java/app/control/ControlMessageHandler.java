/*
 * Exchanges user-profile control messages between client and server over the VPN control channel.
 * The singleton registers itself once as a packet listener, and onPacketReceived routes each
 * packet from a peer known by MAC to a handler chosen by its type. A client starts with
 * sendLocalInfo or sendUserUpdate. The server answers through sendUserInfo or registerUser. The
 * client then applies the replies to the current ClientState user and posts events.
 */
package app.control;

import app.crypto.PbeCipher;

import app.logging.LogConfig;

import com.elviro.common.DelimitedProperties;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.PacketListener;
import com.elviro.vpn.common.VpnControl;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.HibernateUtil;

import java.net.DatagramPacket;
import java.util.Properties;

import org.apache.log4j.Logger;

import app.persistence.DataAccess;

public class ControlMessageHandler implements PacketListener{
	private static Logger log = LogConfig.getLogger(ControlMessageHandler.class);
	private static ControlMessageHandler instance = null;
	/**
	 * Creates the listener lazily and registers it with VpnControl on the first call only, so
	 * later calls return the same instance without adding it again.
	 */
	public static ControlMessageHandler getInstance(){
		if (instance == null){
			instance = new ControlMessageHandler();
			VpnControl.addListener(instance);
		}
		return instance;
	}
	
	public void onPacketReceived(int type, byte[] mac, String contentData, byte[] content, DatagramPacket packet){
		PeerInfo info = PeerInfo.findByMac(mac);
		// Packets whose MAC matches no known peer are dropped before the type is looked at.
		if (info == null) return;
		
		switch (type){
		case VpnControl.TYPE_USER_INFO_REQUEST:
			sendUserInfo(info, null);
			break;
		case VpnControl.TYPE_USER_INFO_REPLY:
			applyUserInfo(contentData);
			break;
		case VpnControl.TYPE_PROPERTIES_PUSH: // user update request
			registerUser(info, contentData);
			break;
		case VpnControl.TYPE_USER_UPDATE_REPLY:
			String returncode = DelimitedProperties.getString(contentData, "returncode");
			// Only the exact string "1" counts as success; registerUser replies "1" or "0", and
			// the failure event carries -1 as its first argument.
			if (returncode.equals("1")){
				EventMessage.postEvent(17);
			} else {
				EventMessage.postEventWithArgs(17, -1, null, null);
			}
			break;
		case VpnControl.TYPE_STUN_INFO: // private addresses and NAT type of the peer
			// Stores the peer's private addresses in its label and its NAT type in the keep-alive
			// string; no other peer field changes.
			info.setLabel(DelimitedProperties.getString(contentData, "privateips"));
			info.setKeepAliveString(DelimitedProperties.getString(contentData, "nattype"));
			break;
		case VpnControl.TYPE_SERVER_CONFIG_REPLY:
			// The event is posted only in client mode; otherwise the reply is ignored.
			if (ClientState.getInstance().isClientMode())
				EventMessage.postEvent(12);
			break;
		default:
			break;
	}
	}
	
	public static final void sendLocalInfo(){
		PeerInfo pi = PeerInfo.getLocalInfo();
		VpnControl.sendControl(pi, pi.getInetAddress(), pi.getMss(), VpnControl.TYPE_USER_INFO_REQUEST, "", null);
	}
	
	public static final void sendUserInfo(PeerInfo peer, User user){
		// With no user given, the profile is looked up by the peer's display name; an unknown name
		// sends nothing, so the requester gets no reply.
		if (user == null) user = HibernateUtil.findUserByName(peer.getDisplayName());
		if (user == null) return;
		
		Properties p = new Properties();
		// Each field is added only when set, because Properties, being a Hashtable, rejects null
		// values; absent fields simply do not appear in the reply.
		if (user.getEmail() != null) p.put("email", user.getEmail());
		if (user.getFullname() != null) p.put("fullname", user.getFullname());
		if (user.getAddress() != null) p.put("address", user.getAddress());
		// The local version, taken from the local peer's comment, is appended after the properties
		// as a version entry.
		String msg = DelimitedProperties.toPropertyString(p) + "version"  + "=" + PeerInfo.getLocalInfo().getComment();
		
		VpnControl.sendControlTo(peer.getRemoteAddress(), peer.getPort(), VpnControl.TYPE_USER_INFO_REPLY, msg, peer.getChannel());
	}//called by server
	public static final void applyUserInfo(String contentData){
		Properties p = DelimitedProperties.parseProperties(contentData);
		User user = ClientState.getInstance().getCurrentUser();
		PeerInfo pi = PeerInfo.getLocalInfo();
		// Username and password come from the local peer, not from the reply; email, full name and
		// address are replaced even when the reply lacks them, leaving null.
		user.setUsername(pi.getDisplayName());
		user.setPassword(pi.getScratch());
		user.setEmail((String)p.get("email"));
		user.setFullname((String)p.get("fullname"));
		user.setAddress((String)p.get("address"));
		EventMessage.postEvent(15);		
	}//called by client
	
	public static final void sendUserUpdate(Properties user){//called by client
		String updateMsg = DelimitedProperties.toPropertyString(user) + "version"  + "=" + PeerInfo.getLocalInfo().getComment();
		PeerInfo pi = PeerInfo.getLocalInfo();
		VpnControl.sendControl(pi, pi.getInetAddress(), pi.getMss(), VpnControl.TYPE_PROPERTIES_PUSH, updateMsg, null);
	}
	
	public static final void registerUser(PeerInfo peer, String contentData){//called by server
		// An unknown user gets no reply at all, not even a failure code.
		User user = HibernateUtil.findUserByName(peer.getDisplayName());
		if (user == null) return;
		
		Properties p = DelimitedProperties.parseProperties(contentData);
		boolean returncode = false;
		String password = (String)p.get("password");
		String email = (String)p.get("email");
		String fullname = (String)p.get("fullname");
		String address = (String)p.get("address");
		returncode = true;
		// All four fields are required; if any one is missing, nothing is stored and the reply
		// carries returncode 0.
		if (password == null ||
				email == null ||
				fullname == null ||
				address == null) returncode = false;
		if (returncode) try{
			// The password is kept as "ENC:" followed by its PbeCipher ciphertext; a failure in
			// encryption, the setters or the merge is logged and turns the reply into returncode
			// 0.
			user.setPassword("ENC:" + PbeCipher.getInstance().encrypt(password));
			user.setEmail(email);
			user.setFullname(fullname);
			user.setAddress(address);
			DataAccess.merge(user);
		} catch(Exception e){
			log.error(e, e);
			returncode = false;
		}
		
		// For example, a local comment of 2.1 and a successful update give
		// version=2.1,returncode=1.
		String respMsg = "version=" + PeerInfo.getLocalInfo().getComment() +
			"," + "returncode" + "=" + (returncode?"1":"0");
		VpnControl.sendControlTo(peer.getRemoteAddress(), peer.getPort(), VpnControl.TYPE_USER_UPDATE_REPLY, respMsg, peer.getChannel());
	}
}
