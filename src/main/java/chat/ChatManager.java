/*
 * Routes chat text between the local user and VPN peers as control packets tagged with protocol
 * number 300. Outgoing text is UTF-8 encoded, then Base64 encoded, and put with the target list
 * into a comma-separated key=value string. That string goes to the local node while a client is
 * not yet connected, or otherwise to each named peer, and to every eligible peer when the target
 * is "*". Incoming packets are decoded and passed to registered MessageListener objects. In server
 * mode they are also relayed raw to the named targets or, for "*", to every peer but the sender.
 */
package chat;

import app.crypto.Base64Codec;

import app.i18n.LocalizedMessages;

import app.logging.LogConfig;

import com.elviro.common.ThreadUtils;
import com.elviro.common.DelimitedProperties;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.VpnControl;
import com.elviro.vpn.common.PacketListener;
import com.elviro.vpn.common.type.PeerInfo;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Chat manager on the level of protocol ,not on network
 *
 */
public class ChatManager implements PacketListener {
	private static Logger logger = LogConfig.getLogger(ChatManager.class);
	private static ChatManager instance = null;
	/**
	 * Called in registration order by notifyListeners.
	 */
	private List<MessageListener> listeners = new ArrayList<MessageListener>();

	/**
	 * Lazily creates the single instance and registers it with VpnControl only on that first call;
	 * being synchronized, two concurrent first calls cannot create or register two instances.
	 */
	public static synchronized ChatManager getInstance() {
		if (instance == null) {
			instance = new ChatManager();
			VpnControl.addListener(instance);
		}

		return instance;
	}

	private ChatManager() {
	}

	public void addListener(MessageListener listener) {
		listeners.add(listener);
	}

	/**
	 * On any failure it logs and returns the literal "encode error!" instead, and sendChatMessage
	 * then sends that text as the encoded message.
	 */
	private String encode(String old) {
		try {
			byte[] bytes = old.getBytes("UTF8");
			return Base64Codec.getInstance().encodeBytes(bytes);
		} catch (Exception e) {
			logger.error(e, e);
		}

		return "encode error!";
	}

	/**
	 * Reverses encode; malformed input yields the literal "decode error!", which listeners then
	 * receive as the message text.
	 */
	private String decode(String old) {
		try {
			byte[] bytes = Base64Codec.getInstance().decodeBytes(old);
			return new String(bytes, "UTF8");
		} catch (Exception e) {
			logger.error(e, e);
		}

		return "decode error!";
	}

	/**
	 * if peersString have someone offline, we will warn them.
	 * 
	 * @param peersString
	 */
	public void warnOffline(String peersString) {
		// Names are looked up trimmed but reported as given: for "bob ; amy" with bob unknown, the
		// warning lists "bob ".
		List<String> offlineList = new ArrayList<String>();
		// A null or "*" target skips the check, which leaves the list empty so nothing is
		// reported.
		if (peersString != null && !peersString.equals("*")) {
			String[] peersArray = peersString.split(";");
			for (int i = 0; i < peersArray.length; i++) {
				PeerInfo info = PeerInfo.findByName(peersArray[i].trim());

				if (info == null) {
					offlineList.add(peersArray[i]);
				}
			}
		}

		if (offlineList.size() == 0) {
			// all online
			return;
		}

		StringBuilder msg = new StringBuilder();
		msg.append(LocalizedMessages.getGlobalString("warning"));
		msg.append(":");
		msg.append(offlineList);
		msg.append(" ");
		msg.append(LocalizedMessages.getBundleString("vpn", "offline"));

		// The null hostname makes notifyListeners pass the warning without a sender prefix or
		// timestamp.
		notifyListeners(null, msg.toString(), peersString);
	}

	public void sendChatMessage(String message, String peersString) {
		// A null or empty target list sends nothing.
		if (peersString == null || peersString.equals("")) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Send chat message.");
		}

		PeerInfo localInfo = PeerInfo.getLocalInfo();

		// Builds e.g. targetusers=amy;bob,chatmessage=<Base64>, the same keys onPacketReceived
		// reads back with DelimitedProperties.
		StringBuilder info = new StringBuilder();
		info.append("targetusers");
		info.append("=");
		info.append(peersString);
		info.append(",");
		info.append("chatmessage");
		info.append("=");
		info.append(encode(message));

		// A client that is not yet connected sends the packet to its own local address and MSS
		// rather than to any peer.
		if (ClientState.getInstance().isClientMode() && !localInfo.isConnected()) {
			VpnControl.sendControl(localInfo, localInfo.getInetAddress(), localInfo.getMss(),
					300, info.toString(), null);
		} else {
			// For "*", every peer not removed, not local and not secure is addressed. A server
			// uses the remote address, port and channel, while a client sends only to primary-type
			// peers via effective address, window and backup channel, logging a warning in both
			// cases.
			if (peersString.equals("*")) {

				// Super CAST
				PeerInfo[] peers = PeerInfo.getPeers();
				for (int j = 0; j < peers.length; j++) {
					PeerInfo peerInfo = peers[j];
					if (peerInfo != null && !peerInfo.isRemoved() && !peerInfo.isLocal() && !peerInfo.isSecure()) {
						if (!localInfo.isClient()) {
							// server
							VpnControl.sendControlTo(peerInfo.getRemoteAddress(), peerInfo.getPort(), 300,
									info.toString(), peerInfo.getChannel());
						} else {
							// client
							// p2p support begin
							if (peerInfo.isPrimaryType()) {
								VpnControl.sendControlTo(peerInfo.getEffectiveAddress(), peerInfo.getWindow(), 300,
										info.toString(), peerInfo.getBackupChannel());
								logger.warn("P2P exchange warning:Send public chat message to the peer:\""
										+ peerInfo.getDisplayName() + "\".");
							} else {
								logger.warn("P2P exchange warning:Public chat message will not be sent to the peer:\""
										+ peerInfo.getDisplayName() + "\".");
							}
							// p2p support end
						}
					}
				}
			}

			// After any broadcast the target string is still split on ';', and each name that
			// findByName resolves is addressed the same way as above.
			String[] peersArray = peersString.split(";");
			for (int i = 0; i < peersArray.length; i++) {
				PeerInfo peerInfo = PeerInfo.findByName(peersArray[i].trim());
				if (peerInfo != null) {
					if (!localInfo.isClient()) {
						// server
						VpnControl.sendControlTo(peerInfo.getRemoteAddress(), peerInfo.getPort(), 300,
								info.toString(), peerInfo.getChannel());
					} else {
						// client

						// P2P support begin
						if (peerInfo.isPrimaryType()) {
							VpnControl.sendControlTo(peerInfo.getEffectiveAddress(), peerInfo.getWindow(), 300,
									info.toString(), peerInfo.getBackupChannel());
							logger.warn("P2P exchange warning:Send private chat message to the peer:\""
									+ peerInfo.getDisplayName() + "\".");
						} else {
							logger.warn("P2P exchange warning:Private chat message will not be sent to the peer:\""
									+ peerInfo.getDisplayName() + "\".");
						}
						// P2P support end
					}
				}
			}
		}
	}

	private void notifyListeners(String hostname, String message, String peersString) {
		// The timestamp is computed once per call, so all listeners see the same time; with a
		// sender the text becomes "alice[time]:\nhello".
		String dateString = "[" + ThreadUtils.formatTime(System.currentTimeMillis(), 3) + "]";
		for (int i = 0, len = listeners.size(); i < len; i++) {
			MessageListener listener = listeners.get(i);
			if (hostname != null) {
				listener.onMessage(hostname + dateString + ":\n" + message, peersString);
			} else {
				listener.onMessage(message, peersString);
			}
		}
	}

	public void onPacketReceived(int protocolVersion, byte[] sourceMacAddress, String message,
			byte[] rawMessage, DatagramPacket rawDatagramPacket) {
		// Only protocol 300 packets carry chat; any other packet is ignored here.
		if (protocolVersion != 300) {
			return; // not chat type packet
		}

		if (logger.isDebugEnabled()) {
			logger.debug("received message");
		}

		// Client mode only delivers locally and never relays.
		if (ClientState.getInstance().isClientMode()) {
			String test = decode(DelimitedProperties.getString(message, "chatmessage"));
			String peersString = DelimitedProperties.getString(message, "targetusers");
			PeerInfo sender = PeerInfo.findByMac(sourceMacAddress);

			// Unknown senders and senders with an empty display name are dropped silently. A
			// secure sender is shown only when the message targets "*"; otherwise the message is
			// only logged.
			if (sender != null && !sender.getDisplayName().equals("")) {
				// secure peers may only send to the chat room.
				if (!sender.isSecure() || peersString.equals("*")) {
					notifyListeners(sender.getDisplayName(), test, peersString);
				} else {
					logger
							.warn("Access denied!The peer sent message to you,but the peer is refused! Detail message is following\n"
									+ sender.getDisplayName() + ":" + test);
				}
			}

		} else {
			// Server mode drops packets from an unknown MAC or without a targetusers value.
			PeerInfo sender = PeerInfo.findByMac(sourceMacAddress);

			if (sender == null) {
				return;
			}

			String peersString = DelimitedProperties.getString(message, "targetusers");

			if (peersString == null) {
				return;
			}

			String encodeMessage = DelimitedProperties.getString(message, "chatmessage");

			if (logger.isDebugEnabled()) {
				logger.debug("peersString:" + peersString);
			}

			// For "*" the server shows the message itself and, if client-to-client traffic is
			// allowed, forwards the original bytes unchanged to every peer that is not removed,
			// not local and not the sender.
			if (peersString.equals("*")) {
				// super cast: notify server window, then relay to all peers
				String decodedMessage = decode(encodeMessage);
				notifyListeners(sender.getDisplayName(), decodedMessage, "*");

				if (!ClientState.getInstance().isAllowClientToClient()) {
					return;
				}

				PeerInfo[] peers = PeerInfo.getPeers();

				for (int j = 0; j < peers.length; j++) {
					PeerInfo peer = peers[j];
					if (peer != null && !peer.isRemoved() && !peer.isLocal() && !peer.equals(sender)) {
						VpnControl.sendRawRelay(peer.getMacAddress(), rawMessage);
						if (logger.isDebugEnabled()) {
							logger.debug("send chat room message to :" + peer);
							logger.debug("controlInfo :" + rawMessage);
						}

					}
				}
			}

			// Each listed name is then handled: "SERVER" shows the message in the server window,
			// and any other known peer that is not the sender gets the raw packet relayed to its
			// MAC.
			String[] peersArray = peersString.split(";");
			for (int i = 0; i < peersArray.length; i++) {
				PeerInfo targetPeer = PeerInfo.findByName(peersArray[i].trim());
				// if targetPeer == "server"
				if (peersArray[i].trim().equals("SERVER")) {
					String decodedMessage = decode(encodeMessage);
					// notify server window
					notifyListeners(sender.getDisplayName(), decodedMessage, peersString);
				} else if (targetPeer != null && !sender.equals(targetPeer)) {
					// re-send the packet
					VpnControl.sendRawRelay(targetPeer.getMacAddress(), rawMessage);

					if (logger.isDebugEnabled()) {
						logger.debug("send private chat message to :" + targetPeer);
						logger.debug("controlInfo :" + rawMessage);
					}
				}
			}
		}

	}

}
