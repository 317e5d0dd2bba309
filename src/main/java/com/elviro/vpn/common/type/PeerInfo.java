/*
 * Keeps a process-wide registry of VPN peers identified by MAC address, together with each peer's
 * connection settings and state. Peers are created through obtainByMac or getLocalInfo, and the
 * private constructor appends every new peer to one shared synchronized list. Lookups such as
 * findByMac and findByName scan that list and skip entries flagged removed. The peer holding the
 * multicast MAC counts as the local peer, and getLocalInfo caches it until a removal marks the
 * cache stale. releasePeer and removeAll tear peers down through dispose, which drops the peer
 * from the list, or, when the pool is on, resets it and keeps it for reuse.
 */
package com.elviro.vpn.common.type;

import app.logging.LogConfig;

import app.net2.PacketTransport;
import app.net2.MacUtils;
import app.net2.UdpSimulator;
import app.net2.UdpListenerManager;

import com.elviro.common.ByteUtil;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.ProtocolConstants;
import com.elviro.vpn.common.EventDispatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nat.XnatHandshakeManager;

import org.apache.log4j.Logger;

/**
 * One peer for Vpnx
 */
public class PeerInfo {
	
    private static Logger log = LogConfig.getLogger(PeerInfo.class);

	/**
	 * Use object pool, need set system properties("disablePeersPool" to false)
	 */
	private static boolean poolEnabled = false;
	/**
	 * Active-peer count cached by getActiveCount in pool mode; countDirty forces a rescan and is
	 * set whenever a peer is added, revived or disposed.
	 */
	private static int cachedCount = 0;
	private static boolean countDirty = true;

	/**
	 * Holds every live peer, plus removed pooled ones when the pool is on. The list synchronizes
	 * single calls; loops that index it hold its monitor so the size cannot change mid-scan.
	 */
	private static List<PeerInfo> instances = Collections.synchronizedList(new ArrayList<PeerInfo>());

	/**
	 * Provde access to our peers.  READ-ONLY
	 * @return  Array of peer info instances
	 */
	public final static PeerInfo[] getPeers() {
		// toArray returns a snapshot, so callers can iterate while other threads add or dispose
		// peers; the array may still contain removed pooled entries.
		final PeerInfo[] instancesResult = instances.toArray(new PeerInfo[0]);

		if (log.isDebugEnabled()) {
			// A mismatch can occur when another thread changes the list between the toArray and
			// size calls.
			if (instancesResult.length != instances.size()) {
				log.error("peerinfo length error!");
			}

			for (int i = 0; i < instancesResult.length; i++) {
				log.debug("peer:" + instancesResult[i].getDisplayName() + "/" + instancesResult[i].getHostname());
			}

			log.debug("peers number:" + instancesResult.length);
		}
		
		return instancesResult;
	}

	/**
	 * Returns the shared list itself rather than a snapshot, so iterating it requires
	 * synchronizing on it.
	 */
	public static final List getInstances() {
		return instances;
	}
	
	/**
	 * Find a peer by name
	 * @param pUser The peer name (i.e. user name)
	 * @return The matching peer, or null
	 */
	public final static PeerInfo findByName(String pUser) {

		// Matches against getDisplayName, not the raw user name, so an unnamed client peer matches
		// "" and an unnamed non-client peer matches "SERVER"; the first match in list order wins.
		PeerInfo[] peers = getPeers();
		for (int i = 0; i < peers.length; i++) {
			PeerInfo instance = peers[i];
			if (instance == null) {
				continue;
			}else if (instance.isRemoved()) {
				continue;
			} else if (instance.getDisplayName().equals(pUser)) {
				return instance;
			}
		}

		return null;
	}

	public final static int getActiveCount() {
		// Without the pool, dispose takes peers out of the list, so every entry counts as active.
		if (!poolEnabled) {
			return instances.size();
		}
		int count = 0;
		synchronized (instances) {
			// The cached value is reused until obtainByMac or dispose sets countDirty; with 30
			// entries of which 12 are removed, the scan stores 18, and later calls return 18
			// without rescanning.
			if (countDirty) {
				int size = instances.size();
				for (int i = 0; i < size; i++) {
					if (!instances.get(i).removed) {
						count++;
					}
				}
				cachedCount = count;
				countDirty = false;
				return count;
			} else {
				return cachedCount;
			}
		}
	}

	/**
	 * Get all mac addresses.   Missing peers are not added.
	 * @return  String of mac addresses
	 */
	public final static String joinMacAddresses() {
		String mac = "";

		PeerInfo[] peers = getPeers();
		for (int i = 0; i < peers.length; i++) {
			PeerInfo instance = peers[i];
			if (instance == null || instance.removed) {
				continue;
			}
			// Each hex MAC is followed by '#', so two peers give "<mac1>#<mac2>#" with a trailing
			// separator, and no peers give the empty string.
			mac += MacUtils.bytesToHex(instance.getMacAddress()) + "#";
		}
		return mac;
	}

	public static void removeAll() {
		// Marks the local-peer cache stale first, so the next getLocalInfo rescans instead of
		// returning a disposed peer.
		localInfoDirty = true;
		PeerInfo[] peers = getPeers();
		for (int i = 0; i < peers.length; i++) {
			PeerInfo instance = peers[i];
			if (instance == null) {
				continue;
			}else if (instance.isRemoved()) {
				continue;
			} else {
				// Each peer is released without its own event; a single summary event is
				// dispatched after the list is cleared.
				releaseResources(instance, false);
			}
		}
		// Clearing also drops the pooled entries that dispose kept in pool mode.
		instances.clear();
		EventMessage eventMessage = new EventMessage(4, 1, "Remove all peer",
				null);
		EventDispatcher.getInstance().dispatchEvent(eventMessage);
	}

	public final static PeerInfo getLocalInfo() {

		// Fast path without locking; localInfoDirty is set by removeAll and when the local peer is
		// disposed.
		if (!localInfoDirty) {
			return localInfo;
		}
		
		PeerInfo info = null;
		
		synchronized (instances) {
			int size = instances.size();
			for (int i = 0; i < size; i++) {
				PeerInfo peer = instances.get(i);
				if (peer.isLocal()) {
					info = peer;
					break;
				}
			}
			
			// With no local peer yet, the constructor with the multicast MAC marks the new peer
			// local and appends it to the list, so later scans find it.
			if (info == null) {
				info = new PeerInfo(ProtocolConstants.MULTICAST_MAC);
			}

			localInfo = info;
			localInfoDirty = false;

			return info;			
		}
		
	}

	/**
	 * Cache behind getLocalInfo, valid only while localInfoDirty is false.
	 */
	private static PeerInfo localInfo = null;
	private static boolean localInfoDirty = true;

	/**
	 * Returns the first removed pooled entry and clears its flag so lookups stop skipping it; the
	 * caller must then assign its MAC.
	 */
	public final static PeerInfo reclaimRemoved() {
		PeerInfo peer = null;
		synchronized (instances) {
			int size = instances.size();
			for (int i = 0; i < size; i++) {
				PeerInfo instance = instances.get(i);
				if (instance.removed) {
					instance.removed = false;
					return instance;
				}
			}
		}
		return null;
	}

	/**
	 * Find the peer by MAC.
	 * @param pMac The MAC address
	 * @return The peer info instance
	 */
	public final static PeerInfo findByMac(byte[] pMac) {

		// A null MAC is logged and yields null instead of reaching the comparisons below.
		if (pMac == null) {
			log.fatal("The mac Address is null");
			return null;
		}
		
		// The multicast MAC resolves to the local peer, creating one if needed.
		if (ByteUtil.arraysEqual(ProtocolConstants.MULTICAST_MAC, pMac)) {
			return getLocalInfo();
		}
		
		PeerInfo pInfo = null;
		try
		{
			// Holding the list monitor keeps size and get consistent during the scan; removed
			// entries are skipped.
			synchronized (instances) {
				int peersSize = instances.size();
				for (int i = 0; i < peersSize; i++) {
					PeerInfo peerInfo = instances.get(i);
					if (peerInfo.removed) {
						continue;
					} else if (ByteUtil.arraysEqual(peerInfo.getMacAddress(), pMac)) {
						return peerInfo;
					}
				}
			}
		} 
		catch(Throwable ex)
		{
			// Any failure during the scan is treated as not found.
			pInfo = null;
		}
		return pInfo;
	}

	/**
	 * Find an existing peer by MAC, or create a new one.
	 * @param pMac The MAC address
	 * @return The peer info instance
	 */
	public final static PeerInfo obtainByMac(byte[] pMac) {
		if (pMac == null) {
			log.fatal("The mac Address is null");
			return null;
		}
		
		PeerInfo peerInfo = null;

		// Lookup and creation run under one lock, so two threads asking for the same new MAC get a
		// single peer.
		synchronized (instances) {
		peerInfo = findByMac(pMac);
		if (peerInfo == null) {
			if (poolEnabled) {
				// Pool mode reuses a removed entry before allocating a new one; a reused entry
				// only gets its MAC and local flag here, and its other fields keep the defaults
				// resetFields restored.
				peerInfo = reclaimRemoved();
				if (peerInfo == null) {
					peerInfo = new PeerInfo(pMac);
				} else {
					peerInfo.setMacAddress(pMac);
					if (ByteUtil.arraysEqual(pMac, ProtocolConstants.MULTICAST_MAC)) {
						peerInfo.local = true;
					}
				}
			} else {
				peerInfo = new PeerInfo(pMac);
			}
			// The active count is now stale because a peer was added or revived.
			countDirty = true;
		}
		}

		return peerInfo;
	}

	public final static void releasePeer(final PeerInfo info) {
		// Same as releaseResources, but also posts the per-peer removal event.
		releaseResources(info, true);
	}

	public static final void releaseResources(final PeerInfo info, final boolean fireEvent) {
		if (log.isDebugEnabled()) {
			log.debug("Release resource of " + info.getDisplayName() + " locally.");
		}
		// ready is cleared first, so it is already false while the channels are torn down.
		info.setReady(false);
		info.dispose();
		if (fireEvent) {
			// The event text comes from toString after dispose; in pool mode resetFields has
			// already run, so the text is then the empty display name of a reset client peer.
			EventMessage.postEventWithArgs(4, 1, info.toString(), info);
		}
		System.gc();
	}

	/**
	 * Creates a new instance of PeerInfo
	 */
	private PeerInfo(byte[] pMac) {
		// Both branches store the given array itself; only the multicast MAC also marks the peer
		// local.
		if (!ByteUtil.arraysEqual(pMac, ProtocolConstants.MULTICAST_MAC)) {
			macAddress = pMac;
		} else {
			local = true;
			macAddress = pMac;
		}
		// Registration happens in the constructor, so every PeerInfo is in the list from the
		// moment it is created.
		instances.add(this);
	}

	/**
	 * This restores the field-initializer defaults so a pooled entry can be reused. macAddress
	 * becomes null, tag, routeTable and alias become empty, and removed keeps its value.
	 */
	private void resetFields() {
		ready = false;
		connected = false;
		status = 0;
		active = false;
		local = false;
		enabled = false;
		nicName = "vpnx_nic";
		userName = "";
		scratch = "";
		secure = false;
		mode = 1;

		priority = 1;
		keepAlive = 0;
		sendCount = 0;
		type = 0;
		errorCount = 0;
		bindAddress = "127.0.0.1";
		gateway = null;
		mtu = 0;
		remark = "";
		protocol = "udp";
		channel = null;
		backupChannel = null;
		ifaceName = null;
		mss = 0;
		inetAddress = null;
		lastPacket = null;
		lastAccess = System.currentTimeMillis();
		lastUpdate = System.currentTimeMillis();
		totalBytes = 0L;
		remoteHost = null;
		remoteAddress = null;
		port = 0;
		label = null;
		effectiveAddress = null;
		window = 0;
		hostname = null;
		note = null;
		timeoutSeconds = 30;
		dynamic = false;
		secretKey = null;
		macAddress = null;
		netmask = "255.255.255.0";
		comment = "";
		tag = "";
		routeTable = "";
		alias = "";
	}

	/**
	 * Release this peer's channels and handshake state, then recycle it in
	 * the pool or remove it from the peer list.
	 */
	public void dispose() {
		if (!isLocal()) {
			log.info("Ready to remove the peer :" + this);
		}

		// Only a UdpSimulator channel is closed, using this peer's remote address and port; other
		// channel kinds are not closed here.
		if (channel != null) {
			if (channel instanceof UdpSimulator) {
				try {
					channel.closeConnection(remoteAddress, port);
				} catch (IOException ioexception) {
					log.error(ioexception, ioexception);
				}
			}
		}
		// A non-simulator backup channel is unregistered from UdpListenerManager; a simulator one
		// is only logged.
		if (backupChannel != null) {
			if (backupChannel instanceof UdpSimulator) {
				log.fatal("we don't expect this happen.");
			} else {
				UdpListenerManager.getInstance().removeListener(backupChannel);
			}
		}

		// Handshake state is looked up by MAC, so this must run before resetFields clears
		// macAddress in pool mode.
		XnatHandshakeManager.getInstance().removeHandshake(getMacAddress());

		synchronized (instances) {
			// Disposing the local peer invalidates the cached getLocalInfo result.
			if (local) {
				localInfoDirty = true;
			}
			// Pool mode keeps the object in the list, flagged removed. countDirty is set before
			// purgeIfOverLimit so that its getActiveCount sees this removal.
			if (poolEnabled) {
				removed = true;
				resetFields();
				countDirty = true;
				purgeIfOverLimit();
			} else {
				// Without the pool, the peer leaves the list and can no longer be found by any
				// lookup.
				instances.remove(this);
			}

			countDirty = true;
		}

	}

	/**
	 * Do some cleanup when we done with the peers.
	 */
	private static void purgeIfOverLimit() {
		// Purges once more than 20 entries are removed pooled ones. With 50 entries and 25 active,
		// 25 < 30 holds and they are dropped; with 30 entries and 15 active, 15 < 10 fails and
		// they stay.
		int mark = 20;
		int size = instances.size();
		if (getActiveCount() < size - mark) {
			purgeRemoved();
		}
	}

	/**
	 * Completely remove the object when out of range. It will then be garbage
	 * collected.
	 */
	private static void purgeRemoved() {
		// Works on a snapshot, so removing from the shared list does not disturb the loop.
		PeerInfo[] peers = getPeers();
		for (int i = 0; i < peers.length; i++) {
			PeerInfo instance = peers[i];
			if (instance.isRemoved()) {
				instances.remove(instance);
			}
		}
	}

	@Override
	public String toString() {
		// Same text as getDisplayName, so it is empty for an unnamed client peer.
		return getDisplayName();
	}

	/**
	 * Describe a peer, including important configurable properties.
	 * 
	 * @return A peer information string.
	 */
	public String describe() {
		// Mode 0 is printed as Server, and every other mode value as Client.
		String desc = "\nuser:" 
			+ userName 
			+ " mac:" + MacUtils.bytesToHex(macAddress) 
			+ "   remote:" + remoteAddress 
			+ "  port:" + port + "   mode:"
			+ (mode == 0 ? "Server" : "Client");
		return desc;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	public int getPort() {
		return port;
	}

	public String getHostname() {
		return this.hostname;
	}

	public byte[] getMacAddress() {
		return macAddress;
	}

	public String getMacString() {
		return MacUtils.bytesToHex(macAddress);
	}

	/**
	 * Resolves the host at once, possibly through DNS. If resolution fails, the error is logged
	 * and remoteAddress keeps its previous value, although remoteHost has already changed.
	 */
	public void setRemoteHost(String pHost) {
		remoteHost = pHost;
		try {
			if (remoteHost == null) {
				remoteAddress = null;
			} else {
				remoteAddress = InetAddress.getByName(pHost);
			}
		} catch (UnknownHostException ee) {
			log.error(ee, ee);
		}
	}

	public void setPort(int pPort) {
		port = pPort;
	}

	/**
	 * A non-numeric string such as "abc" is logged and leaves the port unchanged; setMtuString and
	 * setKeepAliveString behave the same way.
	 */
	public void setPortString(String pPort) {
		try {
			port = Integer.parseInt(pPort);
		} catch (NumberFormatException wtf) {
			log.error(wtf, wtf);
			log.error(this);
		}
	}

	public void setHostname(String pHostname) {
		hostname = pHostname;
	}

	public void setMacAddress(byte[] pMac) {
		macAddress = pMac;
	}

	public String getNicName() {
		return nicName;
	}

	public void setNicName(String pNicName) {
		this.nicName = pNicName;
	}

	public String getGateway() {
		return this.gateway;
	}

	public void setGateway(String pGateway) {
		this.gateway = pGateway;
	}

	public int getMtu() {
		return this.mtu;
	}

	public void setMtu(int pMtu) {
		this.mtu = pMtu;
	}

	public void setMtuString(String pMtu) {
		try {
			this.mtu = Integer.parseInt(pMtu);
		} catch (NumberFormatException wtf) {
			log.error(wtf, wtf);
			log.error(this);
		}
	}

	public int getMode() {
		return this.mode;
	}

	public void setMode(int pMode) {
		this.mode = pMode;
	}

	public InetAddress getInetAddress() {
		return this.inetAddress;
	}

	public void setInetAddress(InetAddress pInetAddress) {
		this.inetAddress = pInetAddress;
	}

	public String getIfaceName() {
		return this.ifaceName;
	}

	public void setIfaceName(String pIfaceName) {
		this.ifaceName = pIfaceName;
	}

	public int getMss() {
		return this.mss;
	}

	public void setMss(int pMss) {
		this.mss = pMss;
	}

	public String getNetmask() {
		return netmask;
	}

	/**
	 * Set the netmask.
	 */
	public void setNetmask(String pNetmask) {
		netmask = pNetmask;
	}

	public PacketTransport getChannel() {

		// A non-local client without its own channel borrows the local peer's channel; non-client
		// peers and the local peer return the field as is, which may be null.
		if (isClient()) {
			if (!isLocal() && channel == null) {
				return getLocalInfo().getChannel();
			}
		}

		return channel;
	}

	public void setChannel(PacketTransport channel) {
		this.channel = channel;
	}

	public int getSendCount() {
		return sendCount;
	}

	public void setSendCount(int sendCount) {
		this.sendCount = sendCount;
	}

	public byte[] getLastPacket() {
		return lastPacket;
	}

	public void setLastPacket(byte[] lastPacket) {
		this.lastPacket = lastPacket;
	}

	public boolean isLocal() {
		return this.local;
	}

	public boolean isClient() {
		return mode == 1;
	}

	public long getLastAccess() {
		return lastAccess;
	}

	public void touch() {
		lastAccess = System.currentTimeMillis();
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * Updates both timestamps, while touch updates only lastAccess.
	 */
	public void refresh() {
		lastUpdate = System.currentTimeMillis();
		touch();
	}

	public String getScratch() {
		return scratch;
	}

	public void setScratch(String scratch) {
		this.scratch = scratch;
	}

	/**
	 * Try to find the user name for a peer.
	 * 
	 * @return The display name for the peer.
	 */
	public String getDisplayName() {
		// Falls back by mode: a null or empty user name gives "SERVER" for non-client modes and ""
		// for clients, and isUsable treats "" as unusable.
		if (userName != null && !userName.equals("")) {
			return userName;
		}
		if (!isClient()) {
			return "SERVER";
		}
		return "";
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getType() {
		return type;
	}

	public boolean isPrimaryType() {
		return type == 1;
	}

	public boolean isUdp() {
		// Case-insensitive substring test, so "UDP" and "udp-relay" both count.
		return getProtocol().toLowerCase().indexOf("udp") >= 0;
	}

	public void setType(int type) {
		this.type = type;
		// Type 1 clears the error count and type -1 adds one. The count wraps to 0 once it passes
		// 1000, so the 1001st consecutive failure resets it; other types leave it alone. An event
		// is posted on every call.
		if (this.type == 1) {
			errorCount = 0;
		} else if (this.type == -1) {
			++errorCount;
			if (errorCount > 1000) {
				errorCount = 0;
			}
		}
		EventMessage.postEvent(3);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public InetAddress getEffectiveAddress() {
		// Falls back to the resolved remote address when no override has been set.
		return effectiveAddress == null ? getRemoteAddress() : effectiveAddress;
	}

	public void setEffectiveAddress(InetAddress effectiveInetAddress) {
		this.effectiveAddress = effectiveInetAddress;
	}

	public int getWindow() {
		return window;
	}

	public void setWindow(int window) {
		this.window = window;
	}

	public int getKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void setKeepAliveString(String keepAliveInt) {
		try {
			keepAlive = Integer.parseInt(keepAliveInt);
		} catch (NumberFormatException wtf) {
			log.error(wtf, wtf);
			log.error(this);
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getLocalAddress() {
		return bindAddress;
	}

	public void setLocalAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public PacketTransport getBackupChannel() {
		return backupChannel;
	}

	public void setBackupChannel(PacketTransport backupChannel) {
		this.backupChannel = backupChannel;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int typeErrorCount) {
		this.errorCount = typeErrorCount;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Is this peer usable?
	 * 
	 * @return True if we can link with this peer instance.
	 */
	public boolean isUsable() {
		// Requires a non-empty display name plus both a remote host string and a resolved address;
		// a first host that never resolved leaves remoteAddress null and the peer unusable.
		if (getDisplayName().equals("")) {
			return false;
		} else if (getRemoteHost() != null && getRemoteAddress() != null) {
			return true;
		} else {
			return false;
		}
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

	public boolean isRemoved() {
		return removed;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getRouteTable() {
		return routeTable;
	}

	public void setRouteTable(String routeTable) {
		this.routeTable = routeTable;
	}

	private boolean ready = false;

	private boolean connected = false;

	private int status = 0;

	private boolean active = false;

	private boolean local = false;

	/**
	 * Set only by dispose in pool mode and cleared by reclaimRemoved; lookups, counts and
	 * joinMacAddresses skip flagged entries.
	 */
	private boolean removed = false;

	protected boolean enabled = false;

	private String nicName = "vpnx_nic";

	/**
	 * The user name for the peer
	 * */
	private String userName = "";

	private transient String scratch = "";

	private boolean secure = false;

	/**
	 * 1 means client for isClient and getChannel; describe prints 0 as Server.
	 */
	private int mode = 1;

	private int priority = 1;

	private int keepAlive = 0;

	private int sendCount = 0;

	private int type = 0;

	/**
	 * The connection error count
	 */
	private int errorCount = 0;

	private String bindAddress = "127.0.0.1";

	private String gateway = null;

	private int mtu = 0;

	private String remark = "";

	private String protocol = "udp";

	private PacketTransport channel = null;

	private PacketTransport backupChannel = null;

	private String ifaceName = null;

	private int mss = 0;

	private InetAddress inetAddress = null;

	private byte[] lastPacket = null;

	private long lastAccess = System.currentTimeMillis();

	private long lastUpdate = System.currentTimeMillis();

	/**
	 * Comm statistics.
	 */
	private long totalBytes = 0L;

	private String remoteHost = null;

	private InetAddress remoteAddress = null;

	private int port = 0;

	private String label = null;

	private InetAddress effectiveAddress = null;

	private int window = 0;

	private String hostname = null;

	private String note = null;

	private int timeoutSeconds = 30;

	private boolean dynamic = false;

	private String secretKey = null;

	/**
	 * Identifies the peer in every lookup, compared by content through ByteUtil.arraysEqual.
	 */
	private byte[] macAddress = null;

	private String netmask = "255.255.255.0";

	private String comment = "";

	private String tag = "";

	private String routeTable = "";

	private String alias = "";

	static {
		// The pool is on only when disablePeersPool equals "false", ignoring case; an unset
		// property or any other value leaves it off.
		String disablePeersPool = System.getProperty("disablePeersPool");
		if (disablePeersPool != null) {
			if (disablePeersPool.equalsIgnoreCase("false")) {
				poolEnabled = true;
			} else {
				poolEnabled = false;
			}
		}
	}

}
