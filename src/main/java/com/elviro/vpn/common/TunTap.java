/*
 * Singleton wrapper around a native adapter library. The constructor loads the platform-specific
 * library and sets its log level, and the native methods open, read, write and close the virtual
 * adapter. openAdapter and closeAdapter wrap openTun and closeTun, track the open or closed state,
 * and record the Windows adapter index and the connection name. LIBRARY_NAME must be set before
 * the first getInstance, because the library is loaded only in the constructor.
 */
package com.elviro.vpn.common;

import app.i18n.LocalizedMessages;

import app.logging.LogConfig;

import com.elviro.common.PlatformUtils;
import com.elviro.common.ThreadUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class TunTap {
	private static Logger  log=LogConfig.getLogger(TunTap.class);
	public static final int STATE_CLOSED=0;
	public static final int STATE_OPEN=1;
	public static final int STATE_ERROR=2;
	public static final int STATE_RECONNECTING=3;
	// instance
	private static TunTap instance=null;
	/**
	 * State values for open and closed. They are public and static, so they can be reassigned;
	 * state takes idleState's value when the instance is created.
	 */
	public static int activeState=STATE_OPEN;
	public static int idleState=STATE_CLOSED;
	private int state=idleState;
	public String tapProvider="vpn-x";
	//
	public static String LIBRARY_NAME="vpnxcore";
	public String defaultGateway=""; 
	/**
	 * Read as a zero-terminated name after a successful openTun on Windows and macOS; holds at
	 * most 256 bytes.
	 */
	public byte[] defaultConnectionNameBytes=new byte[256]; 

	private String connectionName="";
	public int defaultGatewayAdaperIndex = 0; //Real-Windows-adapter	
	/**
	 * Stays -1 until openAdapter succeeds on Windows, which stores the returned handle here.
	 */
	private int adapterIndex=-1;		// Windows-adapter 
	private String interfaceName="";
	
    /**
     * Windows loads the library by name from the library path. Other platforms load lib, the name
     * and .so or .jnilib from user.dir, for example user.dir/libvpnxcore.so on Linux. FreeBSD
     * first runs kldload for if_tap.ko and waits 100 ms. Any Throwable, including a missing
     * library, is logged and posted as event 13 instead of propagating; an unsupported platform
     * posts event 14.
     */
    private void loadNativeLibrary() {
        try {
            if (PlatformUtils.isWindows()) {
                System.loadLibrary(LIBRARY_NAME);
            } else if (PlatformUtils.isLinux()) {
                String dirName = System.getProperty("user.dir");
                System.load(dirName + "/lib" + LIBRARY_NAME + ".so");
            } else if (PlatformUtils.isFreeBSD()) {
                Runtime.getRuntime().exec("kldload  if_tap.ko");
                ThreadUtils.sleep(100L);
                String dirName = System.getProperty("user.dir");
                System.load(dirName + "/lib" + LIBRARY_NAME + ".so");
            }
            else if (PlatformUtils.isMac() ) {
                String dirName = System.getProperty("user.dir");
                System.load(dirName + "/lib" + LIBRARY_NAME + ".jnilib");
            }
            else if (PlatformUtils.isSolaris() ) {
                String dirName = System.getProperty("user.dir");
                System.load(dirName + "/lib" + LIBRARY_NAME + ".so");
            } else {
                log.fatal(LocalizedMessages.getBundleString("vpn","canntSupportThisPlatformNow"));
                EventMessage.postEventWithArgs(14, -1,
                        LocalizedMessages.getBundleString("vpn","canntSupportThisPlatformNow"),null);
                log.fatal("Current platform name :"+PlatformUtils.getPlatformName()+
                            "\nOS version:"+PlatformUtils.getOsVersion()+
                                "\nOS arch:"+PlatformUtils.getOsArch()+
                                    "\nJava version:"+PlatformUtils.getJavaVersion());
            }
        } catch (Throwable e) {
            log.error(e, e);
            EventMessage.postEventWithArgs(13, -1, 
                    LocalizedMessages.getBundleString("vpn","openJNILibfailed"), null);
        }
    }
    private TunTap() {
        loadNativeLibrary();
        Logger logVPNCore = LogConfig.getLogger("logVPNCore");
        // 10000, 20000 and 30000 are log4j's numeric values for DEBUG, INFO and WARN, so the
        // native core follows the level of the logVPNCore logger.
        if(logVPNCore.isDebugEnabled())
            setLogLevel(10000);
        else if(logVPNCore.isInfoEnabled())
            setLogLevel(20000);
        else
            setLogLevel(30000);
    }
	public static TunTap getInstance() {
		if (instance==null)
			instance=new TunTap();	
		return instance;
	}
	/**
	 * An adapter that is already open is closed first, so calling again reopens it. The native
	 * handle is returned unchanged: a non-negative value means the adapter is open, and a negative
	 * one leaves the state closed.
	 */
	public int openAdapter(byte[] ipConfigurations,int offset,int length,byte[] gateWay,int ifIndex) {
		int tap=0;
		if (state==activeState) 
			closeAdapter();  
		// Get the tap handle
		if(log.isDebugEnabled()) {
		    log.debug("tapProvider："+tapProvider);
		}
		tap=openTun(ipConfigurations,offset,length,gateWay,ifIndex);
		if (tap>=0) { 
			state=activeState;
			
            if (PlatformUtils.isWindows() || PlatformUtils.isMac()) {
                if(PlatformUtils.isWindows())
                    adapterIndex = tap;
                try {
                    // connection name is a zero-terminated byte string
                    int offset1;
                    // Scans to the first zero byte, or all 256 bytes if there is none; for example
                    // the bytes L, A, N, 0 give LAN. The name is decoded with the sun.jnu.encoding
                    // property, or UTF-8 if that is unset.
                    for (offset1 = 0; offset1 < this.defaultConnectionNameBytes.length; offset1++)
                        if (this.defaultConnectionNameBytes[offset1] == 0)
                            break;
                    this.connectionName = new String(this.defaultConnectionNameBytes, 0, offset1, System
                            .getProperty("sun.jnu.encoding", "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    connectionName = "";
                    log.error(e, e);
                }
                if (log.isDebugEnabled()){
                    log.debug("adapter index:"+tap);
                    if(PlatformUtils.isWindows())
                        log.debug("real adapter index:"+defaultGatewayAdaperIndex);
                    log.debug("gateway:"+defaultGateway);
                    log.debug("connectionName:"+connectionName);
                }
                
            }
		} // Tap is open 
		else 
			state=idleState;
		return tap;
	}
	/**
	 * closeTun is always passed handle 0 and is called even when the adapter is closed. On Linux
	 * an open adapter is also taken down with ifconfig on interfaceName, which must first be set
	 * through setInterfaceName. The process streams are closed after waitFor, and an interrupt
	 * restores the thread's flag; the state still ends closed.
	 */
	public void closeAdapter() {
		closeTun(0);  
        if (PlatformUtils.isLinux() && state == activeState) {
            try{
                Process p = Runtime.getRuntime().exec("ifconfig "+interfaceName+" down");
                try {
                    p.waitFor();
                } finally {
                    p.getOutputStream().close();
                    p.getInputStream().close();
                    p.getErrorStream().close();
                }
            } catch (IOException e) {
                log.warn(e, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.warn(e, e);
            }
        }
		// State
		state=idleState;
	}
	
	public native void closeTun(int handle);
	public native int setLogLevel(int level);
	public native int getMacAddress(byte macs[],int offset);
	// open tun
	public native int openTun(byte[] ipConfigurations,int offset,int length,byte[] gateWay,int ifIndex);
	// write to tun
	public native int writeTun(int tap,byte[] data,int offset,int length);
	// read single packet 
	public native int readTun(int tap,byte[] data,int pos,int bufsize);
	public native int sendCore(byte[] data,int offset,int length);
	
	/**
	 * Logs an error but still returns -1 when no Windows adapter has been opened.
	 */
	public int getAdapterIndex() {
		if (adapterIndex < 0)
				log.error("Windows adaper index is error!");
		return adapterIndex;
	}
	public int getDefaultGatewayAdapterIndex() {
		return defaultGatewayAdaperIndex;
	}
	public String getConnectionName() {
		return connectionName;
	}
	public String getInterfaceName() {
		return interfaceName;
	}
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	} 
	/**
	 * @return Returns the libraryName.
	 */
	public static String getLibraryName() {
		return LIBRARY_NAME;
	}
	/**
	 * @param libraryName The libraryName to set.
	 */
	public static void setLibraryName(String libraryName) {
		TunTap.LIBRARY_NAME = libraryName;
	}
}
