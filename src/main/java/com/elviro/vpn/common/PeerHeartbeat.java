/*
 * Periodic connectivity check for peers, driven through poll and active only while the local peer
 * is a client. In each poll, remote client peers with missing details are re-queried from the
 * server and peers of type 1 go through verifyPeer. Under the default mechanism, unsecured UDP
 * peers also get a handshake worker. For the local peer, the singleton counts polls with
 * incomplete information and calls triggerRelogin at three; poll clears the resulting
 * reloginInProgress flag once the local peer is ready.
 */
package com.elviro.vpn.common;

import app.poll.PollTaskBase;

import com.elviro.common.ThreadUtils;
import com.elviro.vpn.common.type.PeerInfo;

import nat.XnatHandshakeManager;

public class PeerHeartbeat extends PollTaskBase {
    private static PeerHeartbeat instance = null;
    private int heartbeatCount=0;
    private boolean reloginInProgress = false;
    private int timeoutCount=0;
    /**
     * setLimit receives heartbeatMillis converted to whole seconds, with any remainder truncated.
     */
    public static PeerHeartbeat getInstance() {
        if (instance==null){
            instance=new PeerHeartbeat();
            instance.setLimit((int)VpnControl.heartbeatMillis/1000);
        }
        return instance;        
    }
    private PeerHeartbeat(){
        
    }
    /**
     * Starts a handshake with the peer on every call. If no update has arrived within
     * heartbeatTimeoutMillis, the peer is reset to type 0; if the local peer is also disconnected,
     * the peer is touched and re-queried. A peer with an empty display name is queried in every
     * case.
     */
    private void verifyPeer(PeerInfo peer,long now){
        XnatHandshakeManager.getInstance().startHandshake(peer.getMacAddress(), true);
        if(log.isDebugEnabled())
            log.debug("verify peer from peer:"+peer);
        if(now-peer.getLastUpdate()>VpnControl.heartbeatTimeoutMillis){
            if (!PeerInfo.getLocalInfo().isConnected()) {
                peer.setType(0);
                peer.touch();
                log.info("reset the xnat flag:" + peer);
                VpnControl.sendStunQuery(peer.getMacAddress());
            }
            else{
                peer.setType(0);
                log.warn("P2P Exchange heartbeat timeout with:"+peer);
            }
        }
        if(peer.getDisplayName().equals("")) VpnControl.sendStunQuery(peer.getMacAddress());
    }
    public void poll () {
        if (!tick()) return;
        PeerInfo localPeer = PeerInfo.getLocalInfo();
        if(!localPeer.isClient()) return;
        if (localPeer.isReady()) reloginInProgress = false;
        long now=System.currentTimeMillis();
        PeerInfo[] peers = PeerInfo.getPeers();
        boolean filterInvisibleUsers = ClientState.getInstance().isOptionB();
        boolean newHeartbeatMechanism = ConfigProperties.getBoolean("useNewHeartBeatMechanism",true);
        // useNewHeartBeatMechanism defaults to true; in that case every poll first requests all
        // peers, and the branches below query the server only for incomplete peers.
        if (newHeartbeatMechanism) VpnControl.sendAllPeersRequest();
        for (int i=0; i<peers.length; i++) {
            PeerInfo peer = peers[i];
            if (peer==null || peer.isRemoved()) continue;
            
            // skip peers without a name and allowed client peers
            if (filterInvisibleUsers) {
                String userName = peer.getDisplayName();
                if (userName==null || userName.trim().equals("")) continue;
                if (AccessControl.getInstance().isAllowed(userName) && peer.isClient()) continue;                
            }
            if (!peer.isLocal() && peer.isClient()) {
                if (newHeartbeatMechanism) {
                    // A peer without an address or display name is only re-queried; it gets no
                    // handshake or verification until its details arrive.
                    if (peer.getRemoteAddress()==null || peer.getDisplayName().equals("")) {
                        VpnControl.sendStunQuery(peer.getMacAddress());
                        log.warn("Get peer detail information from VPN server because the peer information is not integrated:"+peer);
                        continue;
                    }
                    if (peer.getType()==1) {
//                      if xnat type we should verify the status
                        verifyPeer(peer,now);
                    }
                    else {
                        if (!peer.isSecure()&& peer.getType()!=1 && peer.isClient() && peer.isUdp()) {
                            XnatHandshakeManager.getInstance().startHandshakeWorker(peer);
                        }
                    }
                } else { 
                    // Under the older mechanism, every peer not of type 1 is re-queried from the
                    // server on each poll.
                    if (peer.getType()!=1) {
                            VpnControl.sendStunQuery(peer.getMacAddress());
                            if(log.isDebugEnabled())
                                log.debug("verify peer from server:"+peer);
                        }else {
                            verifyPeer(peer,now);
                        }
                }
            }else {
//              local or server peer
                if (peer.getRemoteAddress()==null || peer.getDisplayName().equals("")) {
                    VpnControl.sendStunQuery(peer.getMacAddress());
                    if (peer.isLocal()){
                        log.warn("Get local peer detail information from VPN server because the peer information is not integrated:"+peer);
                        // if server is down or there is no relation to the server ,3 times and do relogin
                        timeoutCount ++;
                        // The count is reset only after a relogin, so three incomplete polls
                        // trigger one even when complete polls come between them.
                        if(timeoutCount >= 3) {
                            // do relogin;
                            triggerRelogin();
                            timeoutCount = 0;
                        }
                    } else {
                        log.warn("Get server peer detail information from VPN server because the peer information is not integrated:"+peer);
                    }
                }
            }
            
        }
        
    }
    /*
     * Encapsulation the relogin logic
     */
    private synchronized void triggerRelogin() {
        // The flag is set before the UDP check, so on a UDP local peer it stays true with no
        // relogin started, until poll sees the peer ready.
        reloginInProgress = true;
        if(PeerInfo.getLocalInfo().isUdp()) return;
        // The shutdown, the five-second pause and event 18 run on a separate thread, so poll
        // returns without waiting for them.
        Thread t = new Thread() {
            public void run() {
                VpnManager.getInstance().shutdown();
                ThreadUtils.sleep(5000L);
                EventMessage.postEvent(18);
            }
        };
        log.warn("try relogin process"); 
        t.start(); 
    }
    public boolean isReloginInProgress() {
        return reloginInProgress;
        
    }
}
