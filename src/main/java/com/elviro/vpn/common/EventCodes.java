package com.elviro.vpn.common;

/**
 * Basic event codes.
 * 
 * 
 */
public class EventCodes {

    // Event codes
    /**
     * start
     */
    public static final int EVENT_START = 1;

    /**
     * none
     */
    public static final int EVENT_NONE = 0;

    /**
     * stop
     */
    public static final int EVENT_STOP = 6;

    /**
     * running
     */
    public static final int EVENT_RUNNING = 1;

    /**
     * reset all local peer
     */
    public static final int EVENT_RESET_LOCAL_PEER = 2;

    /**
     * connect
     */
    public static final int EVENT_CONNECT = 3;

    /**
     * disconnect
     */
    public static final int EVENT_DISCONNECT = 4;

    /**
     * login
     */
    public static final int EVENT_LOGIN = 5;

    /**
     * retry
     */
    public static final int EVENT_RESEND = 7;

    /**
     * update peers
     */
    public static final int EVENT_UPDATE_PEERS = 8;

    /**
     * heart beat
     */
    public static final int EVENT_HEARTBEAT = 9;

    /**
     * p2p start
     */
    public static final int EVENT_P2P_START = 10;

    /**
     * p2p end
     */
    public static final int EVENT_P2P_END = 11;

    /**
     * access control changed
     */
    public static final int EVENT_ACCESS_CHANGED = 12;
    /**
     * route changed
     */
    public static final int EVENT_ROUTE_CHANGED = 13;

    /**
     * general error
     */
    public static final int EVENT_ERROR = 14;

    /**
     * general warning
     */
    public static final int EVENT_WARNING = 15;

    /**
     * print general status
     */
    public static final int EVENT_STATUS = 16;

    /**
     * DDNS update
     */
    public static final int EVENT_DDNS_UPDATE = 17;

    /**
     * timeout
     */
    public static final int EVENT_TIMEOUT = 18;

    /**
     * peer timeout
     */
    public static final int EVENT_PEER_TIMEOUT = 1000;

    /**
     * server timeout
     */
    public static final int EVENT_SERVER_TIMEOUT = 1001;

    /**
     * user base event
     */
    public static final int EVENT_USER_BASE = 20000;

    /**
     * max user event code
     */
    public static final int EVENT_USER_MAX = 20001;

    /**
     * return of ok.
     */
    public static final int EVENT_OK = 1;

    /**
     * unknown.
     */
    public static final int EVENT_UNKNOWN = -1;

    /**
     * failed.
     */
    public static final int EVENT_FAILED = -999;

}
