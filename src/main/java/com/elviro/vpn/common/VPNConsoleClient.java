/*
 * Headless entry point for the VPN client. main configures logging and sets the DNS cache
 * time-to-live to zero, so successful lookups are not cached. On macOS it checks for admin rights
 * and only logs the result. It then calls init, which puts the stored user name and decrypted
 * password into the local peer, logs server events whose detailType is -1, and starts VpnManager.
 * log is set only in main, so init relies on main running first.
 */
package com.elviro.vpn.common;

import app.crypto.PbeCipher;

import app.logging.LogConfig;

import com.elviro.common.PlatformUtils;
import com.elviro.vpn.common.type.PeerInfo;

import event.ServerEvent;
import event.ServerEventListener;

import glguerin.authkit.Authorization;
import glguerin.authkit.Privilege;
import glguerin.authkit.imp.macosx.MacOSXAuthorization;

import java.security.Security;

import org.apache.log4j.Logger;

public class VPNConsoleClient  {
	
	// Logger object
	private static Logger log=null;
	private static VPNConsoleClient instance=null;
	public static VPNConsoleClient getInstance(){
		if (instance==null) 
			instance=new VPNConsoleClient();
		return instance;
	}
	
	protected VPNConsoleClient() {
		
	}
	public void init() {
		try{
			// login
			PeerInfo pi=PeerInfo.getLocalInfo();
			String userName=ConfigProperties.getString("userName");
			String pwd=ConfigProperties.getString("password");
			String scratch = "";
			// A missing password leaves the scratch value empty rather than null.
			if(pwd != null) scratch = PbeCipher.getInstance().decrypt(pwd);
			pi.setUserName(userName);
			pi.setScratch(scratch);
			// What the GUI shows in a dialog (login refusals, device and licence errors) is logged.
			EventDispatcher.getInstance().addListener(new ServerEventListener() {
				public void onEvent(ServerEvent evt) {
					if (evt.detailType == -1) log.error(evt.getDetail());
				}
			});
			VpnManager.getInstance().start2();
		} catch (Exception ex) {
			log.error(ex,ex);
		}
	}
	public static void main(String[] args) {
		LogConfig.setConfigFile("logconfig_client.properties");
		log=LogConfig.getLogger(VPNConsoleClient.class);
	    
        Security.setProperty("networkaddress.cache.ttl", "0"); 
	    
	    if (PlatformUtils.isMac()) {
	         System.setProperty("authkit.imp","glguerin.authkit.imp.macosx.MacOSXAuthorization");
	         Authorization	authorization = new MacOSXAuthorization();
	        if (authorization.isAvailable(new Privilege("system.privilege.admin")))
	           log.info("You are super user.");
	        else {
	            log.error("You are restricted user.");
	            log.error("You should use 'sudo' to launch this program.");
	        }
	    }
		getInstance().init();		
	}
	
}
