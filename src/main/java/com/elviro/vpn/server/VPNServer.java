/*
 * Server entry point: it tries the single-instance guard, sets the client state mode to 0, loads
 * client routes and starts VpnManager. Startup exceptions are logged and main returns.
 */
package com.elviro.vpn.server;

import app.logging.LogConfig;

import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.VpnManager;

import ipc.SingleInstance;

import org.apache.log4j.Logger;

public class VPNServer
{
    private static Logger logger = LogConfig
            .getLogger(VPNServer.class);

    public static void main(String[] args)
    {
        // Preparation for detecting another running instance
        if (!SingleInstance.tryAcquire(39880))
        {

        }
        try
        {
            // The mode is set before routes are loaded and the manager is started.
            ClientState.getInstance().setMode(0);
            ClientState.loadClientRoutes();

            VpnManager.getInstance().start2();
        } catch (Exception e)
        {
            // Any startup failure is logged, after which main ends.
            logger.error(e, e);
        }
    }
}
