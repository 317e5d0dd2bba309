/*
 * Standalone relay that copies packets between the TunTap virtual device and a UDP socket. main
 * selects the mode and port; startRelay then starts the VPN manager, sets the address and runs two
 * reader threads. UdpReaderThread creates the socket, writes each received datagram to the device
 * and records the sender as the remote peer. TapReaderThread reads frames from the device and
 * sends each one as a single datagram. The threads share udpSocket and the remote address and
 * port, and that pair is read and written under the relay's lock.
 */
package app.tunnel;

import app.logging.LogConfig;
import app.net2.CompatDatagramSocket;
import app.net2.PacketTransport;
import app.net2.UdpSimulatorSocket;

import com.elviro.common.ThreadUtils;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.IpConfigurator;
import com.elviro.vpn.common.TunTap;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class TapUdpRelay  {
	private static Logger      logger       = null;
	/**
	 * Listening port; main may replace it, and initialize sets it to 0 in client mode.
	 */
	static int                 serverPort   = 25000;
	PeerInfo                   peerInfo     = null;
	PacketTransport            udpSocket    = null;

    /**
     * Last peer seen by UdpReaderThread. It stays null until the first datagram arrives, and
     * outside client mode TapReaderThread waits on it.
     */
    volatile InetAddress       remoteAddress =null;
    volatile int               remotePort    = 0;


	public TapUdpRelay() {
		
	}
	
	void initialize() {
        peerInfo = PeerInfo.getLocalInfo();
		// Outside client mode the local peer info is set to mode 0. In client mode the port
		// becomes 0, so the socket binds to a free port.
		if( ! ClientState.getInstance().isClientMode()) {
		    peerInfo.setMode(0);
		}
		else {
			serverPort = 0;// random port
		}
		// Auto start is turned off before getInstance, and the manager is started explicitly with
		// start2. The fixed 3 second pause comes before the address is set and reported.
		VpnManager.setAutoStart(false);
    	VpnManager vpnManager = VpnManager.getInstance();
    	vpnManager.start2();
    	
    	ThreadUtils.sleep(3000L);
    	IpConfigurator configurator = IpConfigurator.getInstance();
    	configurator.setAddressAndReport();
	}
	
	void prepareRelay() {
		
	}
	
	void releaseRelay() {
		
	}
	
	void startRelay() {
		// initialize runs synchronously first, so the port choice is final before UdpReaderThread
		// binds. The TAP reader may start before the socket exists; until then it logs an error
		// and does not send.
		initialize();
		new UdpReaderThread().start();
		new TapReaderThread().start();
	}
	
	public static void main(String[] args) {
        LogConfig.setConfigFile("logconfig_client.properties");
        logger = LogConfig.getLogger(TapUdpRelay.class);
        // No arguments sets mode 1. One argument sets mode 0 and is parsed as the port, so a
        // non-numeric value throws NumberFormatException before anything starts.
        if( args.length == 0) {
        	ClientState.getInstance().setMode(1);
        }
        else {
        	ClientState.getInstance().setMode(0);
            serverPort = Integer.parseInt(args[0]);
        }
		TapUdpRelay relay = new TapUdpRelay();
		relay.startRelay();
	}
	
    private class TapReaderThread
    extends Thread {

        private boolean running = true;
        protected boolean active = false;

        
        TapReaderThread() {
        }
		
        @Override
        public void run() {
            try {
                this.active = true;
                int readCount = 0;
                this.setPriority(Thread.MAX_PRIORITY);
    			TunTap device = TunTap.getInstance();
                int length  = 0;
                // Each buffer holds 1600 bytes and data is read at offset 50, leaving up to 1550
                // bytes per frame.
                byte [] buffer = new byte[1500+100];
                int offset      =  50;
                while(running){
                    // After any nonzero read a fresh array is allocated, so an array already
                    // wrapped in a DatagramPacket is not overwritten by the next read.
                    if( length != 0 ) {
                        buffer = new byte[1500+100];
                    }
                    length = device.readTun(0,buffer, offset,buffer.length-offset);
                    if ( length  > 0 ){
                        DatagramPacket dpacket = null;
                        // Client mode sends to the peer's address, with getMss() as the port.
                        // Otherwise the thread polls every 100 ms until the UDP side has learned a
                        // remote peer.
                        if( peerInfo.isClient() ) {
                        	if (logger.isDebugEnabled()) {
                        		logger.debug("Found TAP Data  should be sent to server:" + peerInfo.getInetAddress() +"/"+ peerInfo.getMss());
                        	}
                            dpacket = new DatagramPacket(buffer, offset, length, peerInfo.getInetAddress(), peerInfo.getMss());
                        }
                        else {
                            while ( remoteAddress == null ) {
                            	sleep(100);
                            }
                            InetAddress address;
                            int port;
                            // Address and port are copied together under the lock, so a peer
                            // change in UdpReaderThread cannot yield a mixed pair.
                            synchronized (TapUdpRelay.this) {
                                address = remoteAddress;
                                port = remotePort;
                            }
                            dpacket = new DatagramPacket(buffer, offset, length, address, port);
                        }
                        if ( udpSocket !=null ){
                            try {
                                udpSocket.send(dpacket);
                            }
                            catch (Exception sendEx) {
                                logger.error(sendEx, sendEx);
                            }
                        }           
                        else{
                            logger.error("datagramSocket is null");
                        }
                    }
                    else if ( length == 0 ) {
                        // Zero-length reads are polled without pause. Once more than 500 have
                        // occurred since the last pause, the thread sleeps 1 ms and the count
                        // restarts.
                        readCount++;
                        if (readCount > 500) {
                            Thread.sleep(1);
                            readCount = 0;
                        }
                    }
                    else{
                        // A negative length posts event 8 and waits a second before reading again,
                        // unless running has been cleared.
                        if( running ) {
                            logger.error("Read TAP error!Please see the core log");
                            EventMessage.postEventWithArgs(8, -1, "Read TAP error!Please see the core log.", null);
                            try {
                                sleep(1000);
                            }
                            catch (InterruptedException ex) {
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
            	// Any exception ends the thread after a 3 second pause; active is cleared either
            	// way.
            	try {
    				Thread.sleep(3000);
    			} catch (InterruptedException e) {
    			}
                logger.error(ex, ex);
            }
        	finally {
        		this.active = false;
        	}
        	
        }
        
        /**
         * Clearing running stops the loop once the current read returns.
         */
        public void setRunning(boolean value) {
            running = value;
        }
        
    }
	
    private class UdpReaderThread
    extends Thread {

        private boolean       running   = true;
        protected boolean     active    = false;

        public UdpReaderThread() {
        }

        @Override
        public void run() {
        	active = true;
            this.setPriority(Thread.MAX_PRIORITY);
            DatagramPacket dpacket = null;
            TunTap device = TunTap.getInstance();
            // Socket creation is retried once a second until it succeeds or running is cleared. In
            // server mode, port 25005 gets a CompatDatagramSocket; every other case uses
            // UdpSimulatorSocket.
            while (running && udpSocket == null) {
            try {
                if( ! ClientState.getInstance().isClientMode() ){
                	if (serverPort == 25005) {
                		udpSocket = new CompatDatagramSocket(serverPort);
                	}
                	else {
                        udpSocket = new UdpSimulatorSocket(serverPort,null,true,false);
                	}
                }
                else {
                    udpSocket = new UdpSimulatorSocket(serverPort,null,true,false);
                }
            }
            catch (Exception e) {
            	logger.fatal(e,e);
            	ThreadUtils.sleep(1000L);
            }
            }
            try {
                while(running){
                	
                    // A new buffer is made for every datagram and filled from offset 50, so up to
                    // 1550 bytes are received.
                    byte [] buffer = new byte[1500+100];//a new udp packet come...
                    dpacket = new DatagramPacket(buffer,50,buffer.length-50); // receive the data in this dp
                    udpSocket.receive(dpacket);//block here...
                   
                    
                	int length = dpacket.getLength();
                    byte [] dataBuffer = dpacket.getData();
                    int offset = dpacket.getOffset();
                    synchronized (TapUdpRelay.this) {
                    // The first sender becomes the remote peer, and any datagram from another
                    // address or port replaces it, so outgoing TAP data follows the most recent
                    // sender.
                    if ( remoteAddress == null )
                    {
                    	remoteAddress=dpacket.getAddress();
                    	remotePort= dpacket.getPort();
                    	logger.warn("" + remoteAddress + "/" + remotePort);
                    }
                    if (dpacket.getPort() != remotePort || !dpacket.getAddress().equals(remoteAddress)) {
                    	remoteAddress=dpacket.getAddress();
                    	remotePort= dpacket.getPort();
                    	logger.warn("connection changed to:" + remoteAddress + "/" + remotePort);
                    }
                    }
                    // The payload is written from the packet's own offset and length. A result of
                    // -2 posts event 11 and any other negative result posts event 9; either case
                    // pauses one second before the next receive.
                    int writed = device.writeTun(0,dataBuffer, offset,length);
                    if ( writed < 0 ){
                    	if( writed == -2 ) {
                            logger.error("License error!Please see the core log.");
                            EventMessage.postEventWithArgs(11, -1, "License error!Please see the core log.", null);
                    	}
                    	else {
                            logger.error("Write Device error!Please see the core log.");
                            EventMessage.postEventWithArgs(9, -1, "Write Device error!Please see the core log.", null);
                    	}
                        sleep(1000);
                    }
                }
            }
			catch (Exception ex) {
				// An exception, including one from receive, ends the thread, and the socket is not
				// recreated.
				logger.error(ex, ex);
			}
    		finally {
    			active = false;
    		}

        }

        public void setRunning(boolean value) {
            running          = value;
        }

    }
}
