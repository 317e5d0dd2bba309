/*
 * Brings up a virtual network adapter and UDP listeners from configuration, then moves Ethernet
 * frames between the adapter and remote peers. startAsync runs on its own thread: it fills the
 * local PeerInfo from properties, opens the tun device, reads its MAC and sets addresses. When
 * autoStart holds, it then calls startNetwork, which starts the listeners, the poll tasks and two
 * reader threads. TapReader sends adapter frames over UDP to a peer chosen by destination MAC, or
 * to the server. LinkReader drains incomingQueue, filled by the listeners, and dispatches control
 * packets or writes data frames to the adapter or forwards them. shutdown signals both readers and
 * tears down polling, listeners, the adapter and the peer table; tap, localInfo and incomingQueue
 * are shared by all of these steps.
 */
package com.elviro.vpn.common;

import app.dyndns.DynDnsClient;
import app.i18n.LocalizedMessages;
import app.logging.LogConfig;
import app.net2.MacUtils;
import app.net2.PacketQueue;
import app.net2.PacketTransport;
import app.net2.SecureDatagramSocket;
import app.net2.UdpListener;
import app.net2.UdpListenerManager;
import app.net2.UdpSender;
import app.poll.PollThread;
import app.pool.TaskExecutor;
import com.elviro.common.ByteUtil;
import com.elviro.common.DelimitedProperties;
import com.elviro.common.ExtendedProperties;
import com.elviro.common.PlatformUtils;
import com.elviro.common.ThreadUtils;
import com.elviro.vpn.common.type.PacketBinding;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.server.TimeSyncChecker;
import nat.XnatHandshakeManager;
import net.report.StatusReporter;
import route.RouteManager;
import util.compress.Compressor;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Singleton; getInstance is the only way to obtain it, and the instance owns both reader threads
 * and the incoming packet queue.
 */
public final class VpnManager {
	protected static Logger log = LogConfig.getLogger(VpnManager.class);
	/**
	 * Adapter handle used by TapReader for reads and LinkReader for writes, and closed in
	 * shutdown.
	 */
	private TunTap tap = null;
	/**
	 * Local peer record, re-fetched in the constructor, startNetwork and startAsync; both readers
	 * consult its mode, MAC and server address for every frame.
	 */
	private PeerInfo localInfo = null;

	/**
	 * Creates the instance lazily without synchronization. On first call it picks the busySleep
	 * default by platform (Windows 200, Linux 10, Mac 50) and a waitSleep default of 3, each
	 * overridable from config; an unrecognised platform keeps the field defaults 20 and 10.
	 */
	public static VpnManager getInstance() {
		if (instance == null) {
			if (PlatformUtils.isWindows()) {
				busySleep = ConfigProperties.getInt(
						"busySleep", 200);
			}
			if (PlatformUtils.isLinux()) {
				busySleep = ConfigProperties.getInt(
						"busySleep", 10);
			}
			if (PlatformUtils.isMac()) {
				busySleep = ConfigProperties.getInt(
						"busySleep", 50);
			}
			if (PlatformUtils.isWindows()) {
				waitSleep = ConfigProperties.getInt(
						"waitSleep", 3);
			}
			if (PlatformUtils.isLinux()) {
				waitSleep = ConfigProperties.getInt(
						"waitSleep", 3);
			}
			if (PlatformUtils.isMac()) {
				waitSleep = ConfigProperties.getInt(
						"waitSleep", 3);
			}
			// Only busySleep is written back to the config; waitSleep is not persisted.
			ConfigProperties.setString(
					"busySleep", busySleep + "");
			instance = new VpnManager();
		}
		return instance;
	}

	/**
	 * Only gathers the adapter and local peer singletons; nothing starts until startAsync runs.
	 */
	protected VpnManager() {
		tap = TunTap.getInstance();

		localInfo = PeerInfo.getLocalInfo();
	}

	/**
	 * Builds a new TapReader on each call and overwrites tapMonitor; TapReader also calls this
	 * from its exception handler to replace itself.
	 */
	private void startTapMonitor() {
		tapMonitor = new TapReader();
		tapMonitor.start();
	}

	private void startLinkMonitor() {
		linkMonitor = new LinkReader();
		linkMonitor.start();
	}

	/**
	 * startTime and endTime are static, so one pair of calls is timed at a time; a start at 1000
	 * ms and an end at 1350 ms prints "elapse:350".
	 */
	public static void startTimer() {
		startTime = System.currentTimeMillis();
	}

	public static void printElapsed() {
		endTime = System.currentTimeMillis();
		System.out.println("elapse:" + (endTime - startTime));
	}

	/**
	 * Called from startNetwork after listeners are up. Every mode gets the heartbeat task; mode 1
	 * adds the peer heartbeat, any other mode adds DDNS updates, status reports and time sync
	 * checks.
	 */
	public void startPollTask() {
		if (log.isDebugEnabled()) {
			log.debug("Start poll task");
		}
		PollThread.getInstance().startPolling();
		PollThread.getInstance().addTask(HeartbeatTask.getInstance());
		// mode 1 is client mode, 0 is server mode
		if (PeerInfo.getLocalInfo().getMode() == 1) {
			PollThread.getInstance().addTask(
					PeerHeartbeat.getInstance());
		} else {
			PollThread.getInstance().addTask(
					DdnsUpdater.getInstance());
			PollThread.getInstance().addTask(
					StatusReporter.getInstance());
			PollThread.getInstance().addTask(
					TimeSyncChecker.getInstance());
		}
	}

	/**
	 * The remark holds the listener spec (default "protocol=udp,port=25000"); if it is null or
	 * blank, nothing is started and the method returns after a warning.
	 */
	private void startNetwork() throws Exception {
		localInfo = PeerInfo.getLocalInfo();
		if (localInfo.getRemark() == null
				|| (localInfo.getRemark().trim()).equals("")) {
			log.warn("Local peer information is reseted.");
			return;
		}
		// SSL or TLS anywhere in the remark, in any case, sets up Java SSL before the listeners
		// are created.
		if ((localInfo.getRemark().toUpperCase()).indexOf("SSL") >= 0
				|| (localInfo.getRemark().toUpperCase()).indexOf("TLS") >= 0) {
			SslConfig.initJavaSsl();
		}
		// Traffic statistics hooks are set before the listeners start.
		UdpListener.setStatsListener(TrafficStats.getInstance());
		SecureDatagramSocket.setStatsListener(TrafficStats.getInstance());
		UdpSender.setStatsCollector(TrafficStats.getInstance());
		// Listeners push received packets into incomingQueue, which LinkReader drains; the
		// returned listener supplies the client's socket.
		UdpListener listener = UdpListenerManager.getInstance()
				.startListeners(incomingQueue,
						localInfo.getRemark());

		localInfo.setTag(PlatformUtils.getTag());
		localInfo.setRouteTable(PlatformUtils.getRouteTable());
		// A client stores the listener socket as its channel, which TapReader uses for every send
		// to the server; the socket's local port is stored through setMtu.
		if (localInfo.isClient()) {

			localInfo.setChannel(listener.getSocket());
			String protocol = DelimitedProperties.getString(localInfo.getRemark(), "protocol");

			localInfo.setMtu(listener.getSocket().getLocalPort());
			localInfo.setProtocol(protocol);
		}

		// Poll tasks and both readers start before a client sends its login request, so LinkReader
		// is already draining the queue when replies arrive.
		startPollTask();
		if (log.isDebugEnabled()) {
			log.debug("process incoming tun data");
		}
		startTapMonitor();

		if (log.isDebugEnabled()) {
			log
					.debug("process incoming link data");
		}
		startLinkMonitor();

		if (localInfo.isClient()) {

			VpnControl.sendLoginRequest();
			if (log.isDebugEnabled()) {
				log
						.debug("send login information to server");
			}
		} else {
			// The enableVDNS flag is written back even when it only took its default, so the key
			// then exists in the config.
			boolean enableVdns = ConfigProperties.getBoolean(
					"enableVDNS", false);
			if (enableVdns) {
				DnsServerManager.getInstance()
						.start();
			}
			ConfigProperties.setBoolean(
					"enableVDNS", enableVdns);
			localInfo.setType(1);
			EventMessage.postEvent(3);
			RouteManager.applyNetworkConfig();

			// Runs last in server mode, after routes are applied, to learn the public address if
			// none is configured.
			fetchToken();
		}
	}

	/**
	 * Does nothing when a remote host is already set. Otherwise a background thread asks
	 * DynDnsClient for the web IP; a null answer leaves remoteHost null, so a later call tries
	 * again.
	 */
	public void fetchToken() {
		if (PeerInfo.getLocalInfo().getRemoteHost() == null) {
			new Thread() {
				public void run() {
					String token = DynDnsClient.getInstance().fetchWebIp(false);
					if (token != null) {
						PeerInfo.getLocalInfo().setRemoteHost(
								token);
						EventMessage.postEvent(3);
					}
				}
			}.start();
		}
	}

	/**
	 * A ready client sends its logout and waits 1 s first, while listeners and the sender are
	 * still open. The readers are only signalled to stop and are not joined; they exit at their
	 * next loop check, after which the adapter is closed under them.
	 */
	public void shutdown() {
		if (PeerInfo.getLocalInfo().isClient() && PeerInfo.getLocalInfo().isReady()) {
			VpnControl.sendLogout();
			ThreadUtils.sleep(1000L);
		}
		// The reading and alive flags skip readers that never started or have already finished.
		if (tapMonitor != null && tapMonitor.reading) {
			tapMonitor.setRunning(false);
		}
		if (linkMonitor != null && linkMonitor.alive) {
			linkMonitor.setRunning(false);
		}
		int clearCount = 10;
		int waitMills = 0;

		PollThread.getInstance().stopPolling();
		PollThread.getInstance().clearTasks();
		UdpSender.setStopped(true);

		XnatHandshakeManager.getInstance().clearHandshakes();

		UdpListenerManager.getInstance().removeAll();
		tap.closeAdapter();
		IpConfigurator.getInstance().clearLastCommands();
		PeerInfo.removeAll();

		EventMessage.postEvent(4);
		EventMessage.postEvent(6);

		// Client mode removes all routes it added and clears the stored client routes; server mode
		// only pauses 1 s.
		if (!ClientState.getInstance().isClientMode()) {
			ThreadUtils.sleep(1000L);
		} else {
			RouteManager.deleteAllRoutes();
			ClientState.getInstance().setClientRoutes("");
		}
	}

	/**
	 * Starts with the current config properties; startAsync also calls it to restart after a
	 * Windows device rename.
	 */
	public void start2() {
		startAsync(ConfigProperties.getProperties());
	}

	/**
	 * All work runs on a new thread, so the caller returns at once. Events 20000 and 20001 bracket
	 * every attempt because the second is posted in finally. Any exception is logged and followed
	 * by shutdown.
	 */
	private void startAsync(final Properties props) {
		final Runnable sr = new Runnable() {
			public void run() {
				try {
					EventMessage.postEvent(20000);
					ClientState.getInstance().setConfig(props);
					EventMessage.postEventWithArgs(0, -999, "", null);

					ExtendedProperties extProps = new ExtendedProperties(props);

					TunTap tapDevice = TunTap.getInstance();
					tapDevice.tapProvider = extProps.getProperty("tapProvider", "vpn-x");

					// Local address configuration runs only when the properties name no device.
					if (IpConfigurator.getInstance().isDeviceEmpty(props)) {
						IpConfigurator.getInstance().configureLocalAddress();
					}

					localInfo = PeerInfo.getLocalInfo();
					localInfo.setComment(LocalizedMessages.getBundleString("about", "versionNumber"));
					localInfo.setNicName(extProps.getProperty("device"));
					localInfo.setHostname(extProps.getProperty("localVirtualAddress", "0.0.0.0"));
					localInfo.setNetmask(extProps.getProperty("virtualNetworkMask", "255.255.255.0"));
					// The remark set here is the listener spec that startNetwork later checks and
					// passes to the listeners.
					localInfo.setRemark(extProps.getProperty("multiListener", "protocol=udp,port=25000"));
					localInfo.setStatus(extProps.getInt("globalFlowControl", 0));
					localInfo.setActive(extProps.getBoolean("allowRegisterNewAccountFromNetwork", "false"));

					SecureDatagramSocket.setPlainMode(extProps.getBoolean("zipFirst", "true"));

					// When a key is stored, its UTF-8 bytes become the socket key and it is saved
					// again in encrypted form; when none is stored, the socket key is left as it
					// was.
					String enSymmetricKey = ConfigProperties.getEncryptedString("symmetricKey", null);
					if (enSymmetricKey != null) {
						SecureDatagramSocket.setKeyBytes(enSymmetricKey.getBytes("UTF-8"));
						ConfigProperties.setEncryptedString("symmetricKey", enSymmetricKey);
					}
					// compressData equal to 1 disables the compressor; any other value, including
					// the default 0, enables it.
					if (ConfigProperties.getInt("compressData", 0) == 1) {
						Compressor.setEnabled(false);
					} else {
						Compressor.setEnabled(true);
					}

					// Mode 1 marks a client and 0 a server; the later isClient and getMode checks
					// depend on this value.
					localInfo.setMode(ClientState.getInstance().isClientMode() ? 1
							: 0);
					if (!localInfo.isClient()) {
						ClientState.getInstance().setAllowClientToClient(
								ConfigProperties.getBoolean("allowClientToClient", true));


						// Heartbeat is given in seconds, and values below 10 leave the VpnControl
						// defaults. For example, 15 gives a 15000 ms interval and a 45000 ms
						// timeout.
						int heartbeat = ConfigProperties.getInt("heartbeat", 10);
						if (heartbeat >= 10) {
							VpnControl.heartbeatMillis = heartbeat * 1000;
							VpnControl.heartbeatTimeoutMillis = VpnControl.heartbeatMillis * 3L;
							ConfigProperties.removeKey("heartbeart");
							ConfigProperties.setString("heartbeat", heartbeat + "");
						}

						localInfo.setNote(extProps.getProperty("virtualGateway", null));
						localInfo.setTimeoutSeconds(extProps.getInt("virtualMetric", 30));
					}
					// For a client, the remote host is resolved now. A failed lookup stores a null
					// address and startup goes on; the remote port (default 10001) is stored
					// through setMss.
					if (localInfo.getMode() == 1) {
						localInfo.setIfaceName(extProps.getProperty("remoteHost"));
						try {
							localInfo.setInetAddress(InetAddress
									.getByName(localInfo.getIfaceName()));
						} catch (UnknownHostException e) {
							log.warn("Cann't resolve "
									+ localInfo.getIfaceName()
									+ ". Please check your network!");
							localInfo.setInetAddress((InetAddress) null);
						}
						localInfo.setMss(extProps.getInt("remotePort", 10001));
						localInfo.setKeepAlive(VpnControl
								.parseNatType(extProps.getProperty("xnat", "simple")));
					}
					// openTunDevice may return a name that differs from the configured one, which
					// the server check below relies on.
					String oldDevice = localInfo.getNicName();
					String newDevice =
							IpConfigurator
									.getInstance().openTunDevice(oldDevice, false);

					EventMessage.postEvent(0);
					localInfo.setNicName(newDevice);

					TunTap.getInstance().setInterfaceName(newDevice);
					if (!localInfo.isClient()) {
						ConfigProperties.setString("localVirtualAddress", localInfo.getHostname());
						if (PlatformUtils.isWindows()) {
							ConfigProperties.setString(
									"device", localInfo.getNicName()
									);
							// After saving the new name under device, the server restarts fully
							// and this run returns; the finally block still posts 20001.
							if (!oldDevice.equals(newDevice)) {
								log.warn("Restart VPN Server(Detect Device cause it )");
								log.warn(
										"Old device name:" + oldDevice
									);
								log.warn(
										"New device name:" + newDevice
									);
								shutdown();
								start2();
								return;
							}
						}
					}
					if (log.isDebugEnabled()) {
						log.debug(localInfo.getNicName());
					}

					// Some platforms need the address set before the MAC can be read, so it is set
					// here with a 200 ms pause.
					if (PlatformUtils.requiresEarlyAddress()) {
						IpConfigurator.getInstance().setAddressAndReport();
						ThreadUtils.sleep(200L);
					}
					// A negative result from getMacAddress aborts startup with a fatal log, and
					// the network is not started.
					byte[] mac = new byte[6];
					int macAddressOff = tapDevice.getMacAddress(mac, 0);
					if (macAddressOff < 0) {
						log.fatal("Get MAC address error!Please the core log for detail information.");
						return;
					}
					if (log.isDebugEnabled()) {
						log.debug("Local Mac Address:" + MacUtils.bytesToHex(mac));
					}
					localInfo.setMacAddress(mac);

					if (log.isDebugEnabled()) {
						log.debug("LocalInfo:" + localInfo);
					}

					// A server reports vdnsAddress as its local address only when VDNS is enabled,
					// and "none" otherwise.
					if (!localInfo.isClient()) {
						if (ConfigProperties.getBoolean(
								"enableVDNS", false)) {
							localInfo.setLocalAddress(ConfigProperties.getStringOrDefault(
									"vdnsAddress", "none"));
						} else {
							localInfo.setLocalAddress("none");
						}


						// Only Windows reads quickStart (default true) to choose asynchronous
						// address setup; other platforms always set the address synchronously.
						boolean enableQuickIP = false;
						if (PlatformUtils.isWindows()) {
							enableQuickIP = ConfigProperties.getBoolean(
									"quickStart", true);
							ConfigProperties.setBoolean("quickStart", enableQuickIP);
						}
						if (enableQuickIP) {
							IpConfigurator.getInstance().setAddressAsync();
						} else {
							IpConfigurator.getInstance().setAddressAndReport();
						}
					}
					// With autoStart off, everything above is configured but no listeners or
					// readers start.
					if (autoStart) {
						startNetwork();
					}
				} catch (Exception message) {
					log.error(message, message);
					shutdown();
				} finally {
					EventMessage.postEvent(20001);
				}
			}
		};
		new Thread(sr).start();
	}

	/**
	 * running is the volatile stop flag; reading is true while run executes and is checked by
	 * shutdown.
	 */
	private class TapReader extends Thread {
		private volatile boolean running = true;
		protected boolean reading = false;

		@Override
		public void run() {
			try {
				reading = true;
				int busyCount = 0;
				setPriority(Thread.MAX_PRIORITY);
				// Frames are read at offset 50 into 1600-byte arrays, so at most 1550 bytes are
				// read and the first 50 stay unused by the read.
				byte[] dst = new byte[1600];
				byte[] data = null;

				int packetStart = 50;
				int packetLength = 1600 - packetStart;
				int readed = 0;
				while (running) {
					// A new array is allocated for each frame, so a buffer already handed to a
					// send or relay is not overwritten by the next read.
					data = new byte[1600];
					// A client does not read until its local record is ready, polling every 10 ms.
					while (ClientState.getInstance().isClientMode() && !localInfo.isReady() && running) {
						try {
							sleep(10);
						} catch (InterruptedException localInterruptedException) {
						}
					}
					// A read of 0 means no frame. Empty reads are counted, and after more than
					// busySleep of them the thread sleeps 1 ms; with busySleep 10 that happens on
					// the 11th. The counter is not reset on success, so it carries across frames.
					while (running) {
						readed = tap.readTun(0, data, packetStart, packetLength);
						if (readed != 0) {
							break;
						}
						busyCount++;
						if (busyCount > busySleep) {
							sleep(1L);
							busyCount = 0;
						} else {
							if (PlatformUtils.isWindows()) {
								yield();
							}
						}
					}
					if (!running) {
						break;
					}
					// A positive result is the frame length; a negative one posts event 8 and
					// pauses 1 s before reading again.
					if (readed > 0) {
						boolean broadcast = false;
						// destination MAC address of the frame
						dst = ByteUtil.copyRange(data, packetStart, 6);
						if ((MacUtils.isBroadcast(dst))
								|| (MacUtils.hasMagicHeader(dst))) {
							broadcast = true;
						}
						if ((log.isDebugEnabled()) && MacUtils.hasMagicHeader(dst)) {
							log.debug("tap device send multicast package:" + ByteUtil.toDebugString(dst)
									);
						}
						// A connected client and a server relay broadcasts to all peers. A client
						// that is not connected sends them to the server address and the port held
						// in mss.
						if (broadcast) {
							if (localInfo.isClient()) {
								if (localInfo.isConnected()) {
									if (log.isDebugEnabled()) {
										log.debug("Found TAP Brodcast Data  should be sent to all peer,becuase server is down"
												);
									}
									VpnControl.relayRawPacket(data,
											packetStart, readed,
											null);
									continue;
								}
								if (log.isDebugEnabled()) {
									log.debug("Found TAP Brodcast Data  should be sent to server:" + localInfo.getInetAddress()
											+ "/" + localInfo.getMss()
											);
								}
								UdpSender.send(data, packetStart,
										readed, localInfo
												.getInetAddress(),
										localInfo.getMss(),
										localInfo.getChannel()
										);
							} else {
								VpnControl.relayRawPacket(data,
										packetStart, readed,
										null);
							}
						} else {
							// In server mode, a unicast frame goes to the peer owning the
							// destination MAC; frames for unknown MACs are dropped without a log.
							PeerInfo peer = null;
							if (localInfo.getMode() == 0) {
								peer = PeerInfo.findByMac(dst);
								if (peer != null) {
									UdpSender.send(data,
											packetStart, readed,
											peer.getRemoteAddress(),
											peer.getPort(),
											peer.getChannel()
											);
									if (log.isDebugEnabled()) {
										log.debug("Found TAP Data  should be sent to :" + peer.getRemoteAddress()
												+ "/" + peer.getPort()
												);
									}
								}
							} else {

								// When sendCount is 1 and the destination differs from lastPacket,
								// the peer is looked up, and an unknown MAC triggers a STUN query.
								// Otherwise peer stays null and the frame goes to the server.
								if ((localInfo.getSendCount() == 1)
										&& (!ByteUtil.arraysEqual(localInfo.getLastPacket(), dst))) {
									peer = PeerInfo.findByMac(dst);
									if (peer == null) {
										VpnControl.sendStunQuery(dst);
									}
								}
								if (log.isDebugEnabled()) {
									log.debug("Found TAP Data  should be sent to server:" + localInfo.getInetAddress()
											+ "/" + localInfo.getMss()
											);
								}
								// Direct delivery needs a peer that is a client with a remote
								// address and primary type; it uses the effective address, the
								// window as the port and the backup channel.
								if ((peer != null)
										&& (peer.isClient())
										&& (peer.getRemoteAddress() != null)
										&& (peer.isPrimaryType())
										) {
									if (log.isDebugEnabled()) {
										log.debug("Found TAP Data  should be sent to peer directly:" + peer.getEffectiveAddress()
												+ "/" + peer.getWindow()
												);
									}
									UdpSender.send(data,
											packetStart, readed,
											peer.getEffectiveAddress(),
											peer.getWindow(),
											peer.getBackupChannel()
											);
								} else {
									UdpSender.send(data,
											packetStart, readed,
											localInfo.getInetAddress(),
											localInfo.getMss(),
											localInfo.getChannel()
											);
								}
							}
						}
					} else if (running) {
						log.error("Read TAP error!Please see the core log");
						EventMessage.postEventWithArgs(
								8,
								-1,
								"Read TAP error!Please see the core log.",
								null
								);
						try {
							sleep(1000L);
						} catch (InterruptedException localInterruptedException1) {
						}
					}
				}
			} catch (Exception e) {
				// After a 3 s pause, a new reader is started unless a stop was requested, and this
				// thread then ends.
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException localInterruptedException2) {
				}
				log.error(
						"TAP Data Monitor thread exit on exception",
							e);
				if (running) {
					startTapMonitor();
				}
			} finally {
				reading = false;
			}
		}

		public void setRunning(boolean value) {
			running = value;
		}
	}

	/**
	 * Mirrors TapReader's flags: running stops the loop, and alive is checked by shutdown.
	 */
	private class LinkReader extends Thread {
		private volatile boolean running = true;
		protected boolean alive = false;

		@Override
		public void run() {
			alive = true;
			byte[] data = null;
			setPriority(Thread.MAX_PRIORITY);

			int packetOffset = 0;
			int readed = 0;

			int busyCount = 0;
			int sleepCount = 0;
			DatagramPacket packet = null;
			// A server with a GUI waits in 1 s steps until an upgrade is flagged as required or a
			// stop is requested.
			if ((ClientState.getInstance().isGuiEnabled())
					&& (!ClientState.getInstance().isClientMode())) {
				while ((!ClientState.getInstance().isUpgradeRequired())
						&& (running)) {
					try {
						sleep(1000L);
					} catch (InterruptedException localInterruptedException1) {
					}
					if (log.isDebugEnabled()) {
						log.debug(
								"Wait for GUI start up."
								);
					}
				}
			}
			try {
				sleepCount = 0;
				// Empty polls are counted, and after more than waitSleep of them the queue's brief
				// wait is used. With waitSleep 3, three empty polls spin and the fourth waits.
				while (running) {
					Object object = incomingQueue.poll();
					if (object == null) {
						sleepCount++;
						if (sleepCount > waitSleep) {
							incomingQueue.waitBriefly();
							sleepCount = 0;
						}
					} else if (object != null) {
						PacketBinding binding = (PacketBinding) object;
						packet = binding.getPacket();
						readed = packet.getLength();
						data = packet.getData();
						packetOffset = packet.getOffset();
						// Control packets are handled inline on some platforms. Otherwise they are
						// copied into a PacketTask on the thread pool, so slow handling does not
						// stall frame delivery.
						if (VpnControl.isControlPacket(data, packetOffset)) {
							if (PlatformUtils.handlesControlInline()) {
								VpnControl.handleControlMessage(localInfo, ByteUtil.copyRange(data, packetOffset, readed),
										packet, binding.getChannel());
							} else {
								PacketTask task = new PacketTask(localInfo,
										data, packetOffset, readed, packet, binding.getChannel());
								utilHelper.execute(task);
							}
						} else {

							PeerInfo sender = null;
							// Anything shorter than 14 bytes cannot hold two MACs and a type
							// field, so it is dropped with a warning.
							if (readed < 14) {
								log.warn("Receive stupid package,may be someone attact you.The package from:"
										+ packet.getAddress() + "/" + packet.getPort());
							} else {
								if (port != 9028) {
									sleep(8000L);

									EventMessage.postEvent(1001);
								}

								// source MAC address of the frame
								byte[] mac =
										ByteUtil.copyRange(data,
												packetOffset + 6, 6);
								PeerInfo reciever = null;


								// A server drops frames whose source MAC belongs to no known peer;
								// a client accepts them.
								sender = PeerInfo.findByMac(mac);
								if ((localInfo.getMode() == 0)
										&& (sender == null)) {
									continue;
								}
								// One counter covers all senders, so the sender of every 11th
								// frame gets touched.
								packetCount += 1;
								if (packetCount > 10) {
									if (sender != null) {
										sender.touch();
									}
									packetCount = 0;
								}
								// Frames from a sender marked secure are dropped and only logged.
								if ((sender != null) &&
										(sender.isSecure())) {
									if (log.isDebugEnabled()) {
										log.debug(
												"deny access from:" + sender.getDisplayName()
												);
									}
								} else {
									// buf is the destination MAC, at the start of the frame.
									byte[] buf = ByteUtil.copyRange(data, packetOffset, 6);
									boolean broadcast = false;
									if ((MacUtils.isBroadcast(buf)) || (MacUtils.hasMagicHeader(buf))) {
										broadcast = true;
									}
									// A broadcast whose source is itself broadcast is dropped, and
									// our own echo is dropped. Any other broadcast is relayed to
									// the other peers by a server that allows client-to-client
									// traffic, and is also written to the local adapter.
									if (broadcast) {
										if (!MacUtils.isBroadcast(mac)) {
											if ((localInfo.getMacAddress() == null) || (!ByteUtil.arraysEqual(mac, localInfo.getMacAddress()))) {

												if (localInfo.getMode() != 1) {
													if (ClientState.getInstance().isAllowClientToClient()) {
														VpnControl.relayRawPacket(data,
																packetOffset, readed,
																mac);
													}
												}
											} else {
												if (log.isDebugEnabled()) {
													log.debug("broadcast echo");
												}
												continue;
											}
										} else {
											log.warn("Bad broadcast package.");
											continue;
										}
									} else if ((localInfo.getMacAddress() == null)
											|| (!ByteUtil.arraysEqual(localInfo.getMacAddress(), buf))) {


										if (log.isDebugEnabled()) {
											log.debug("The package send to others.");
										}
										reciever = PeerInfo.findByMac(buf);
										if ((reciever != null)
												&& (reciever.isReady())) {
											UdpSender.send(data,
													packetOffset, readed,
													reciever.getRemoteAddress(),
													reciever.getPort(),
													reciever.getChannel()
													);

											continue;
										}
									} else if (log.isDebugEnabled()) {
										log.debug("The package just send to me.");
									}
									// A write result of -2 posts event 11 and any other negative
									// result posts event 9; either one pauses the reader 1 s.
									int written = tap.writeTun(0, data, packetOffset, readed);
									if (written < 0) {
										if (written == -2) {
											log.error("License error!Please see the core log.");
											EventMessage.postEventWithArgs(
													11,
													-1, "License error!Please see the core log.",
													null);
										} else {
											log.error("Write Device error!Please see the core log.");
											EventMessage.postEventWithArgs(
													9,
													-1,
													"Write Device error!Please see the core log.",
													null);
										}
										sleep(1000L);
									}
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				// Unlike TapReader, a replacement reader starts at once, with no pause.
				log
						.error(
								"Link Data Monitor thread exit on exception",
								ex
							);
				if (running) {
					startLinkMonitor();
				}
			} finally {
				alive = false;
			}
		}

		public void setRunning(boolean value) {
			running = value;
		}
	}


	public PacketQueue getIncomingQueue() {
		return incomingQueue;
	}
	public static int getPort() {
		return port;
	}

	public static void setPort(int value) {
		port = value;
	}

	public static void setAutoStart(boolean value) {
		autoStart = value;
	}

	/**
	 * Copies the packet bytes at construction, so the task keeps its own data even if the packet's
	 * array changes later.
	 */
	private class PacketTask implements Runnable {
		private PeerInfo peer;
		private byte[] data;
		private DatagramPacket packet;
		PacketTransport remote;

		public PacketTask(PeerInfo peer, byte[] data,
				int offset, int readed, DatagramPacket packet, PacketTransport remote) {
			this.peer = peer;
			this.data = ByteUtil.copyRange(data, offset, readed);
			this.packet = packet;
			this.remote = remote;
		}

		@Override
		public void run() {
			VpnControl.handleControlMessage(
					peer,
					data, packet, remote);
		}
	}

	/**
	 * Read by the startAsync thread, so setAutoStart must come before that thread reaches the
	 * check.
	 */
	private static boolean autoStart = true;

	private static int port = 9028;

	/**
	 * Number of empty adapter reads allowed before TapReader sleeps 1 ms.
	 */
	private static int busySleep = 20;

	/**
	 * Number of empty queue polls allowed before LinkReader waits on the queue.
	 */
	private static int waitSleep = 10;

	private static VpnManager instance = null;

	/**
	 * Pool that runs the PacketTask instances for control packets.
	 */
	private static TaskExecutor utilHelper = ThreadPoolHolder.getPool();

	/**
	 * Holds up to 1000 packets from the listeners until LinkReader takes them.
	 */
	protected PacketQueue incomingQueue = new PacketQueue(1000, "Incoming Packet(udp) receive queue");

	private TapReader tapMonitor = null;

	private LinkReader linkMonitor = null;

	/**
	 * An instance field, so the count survives when a LinkReader is replaced after an exception.
	 */
	private int packetCount = 0;

	public static long startTime = 0L;
    public static long endTime = 0L;
}
