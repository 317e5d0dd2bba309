/*
 * Drives periodic dynamic DNS registration: the polling framework calls poll repeatedly, and when
 * an update is due poll starts a background thread that reads the ddns settings from
 * ConfigProperties and sends an update through the matching provider client. The idle flag links
 * the two paths: while it is set, poll reloads the interval and starts an update at once, and
 * after that poll starts another only when tick() returns true.
 */
package com.elviro.vpn.common;

import app.dyndns.Ddns3322Client;
import app.dyndns.DynDnsClient;
import app.poll.PollTaskBase;

import java.io.IOException;

/**
 * This class is used for dynamic dns updater. The polling task updates the
 * ip periodically. The polling interval defaults to 10 minutes.
 * 
 * 
 */
public class DdnsUpdater extends PollTaskBase {

    /**
     * Lazily created single instance handed out by getInstance.
     */
    private static DdnsUpdater instance = null;
    /**
     * Starts true and is cleared when the first update thread starts; only setIdle turns it back
     * on, which makes the next poll reload the interval and update at once.
     */
    private boolean idle = true;

    public static DdnsUpdater getInstance() {
        if (instance == null) {
            instance = new DdnsUpdater();
        }
        return instance;
    }

    private DdnsUpdater() {        
        // The interval setting is in minutes and is multiplied by 60, so the default of 10 gives a
        // limit of 600.
        setLimit(ConfigProperties.getInt("ddnsUpdateInterval", 10) * 60);
        counter = 0;
    }

    public void poll() {
        if (idle) {
            setLimit(ConfigProperties.getInt("ddnsUpdateInterval", 10) * 60);
        }

        // In the idle case the update starts on this poll without consulting tick; otherwise the
        // countdown decides.
        if (!idle) {
            if (!tick()) {
                return;
            }
        }

        // Cleared before the thread starts so that later polls go through tick; the network call
        // runs on its own thread, so poll returns without waiting for it.
        idle = false;
        (new DdnsUpdateThread()).start();

    }

    /**
     * Whether the task is idle.
     * 
     * @return
     */
    public boolean isIdle() {
        return idle;
    }

    /**
     * Set if the task is idle
     * 
     * @param idle
     */
    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    private class DdnsUpdateThread extends Thread {

        public void run() {
            // Nothing is sent unless ddnsEnable is true, and it defaults to false.
            if (ConfigProperties.getBoolean("ddnsEnable", false)) {
                app.dyndns.DdnsUpdater ddns;
                String ddnsProvider = ConfigProperties.getStringOrDefault(
                        "ddnsProvider", "3322.org");
                String ddnsHostname = ConfigProperties.getStringOrDefault(
                        "ddnsHostname", "");
                String ddnsUsername = ConfigProperties.getStringOrDefault(
                        "ddnsUsername", "");
                String ddnspassword = ConfigProperties.getEncryptedString(
                        "ddnspassword", "");

                // Stores the password value just read back into the configuration through the
                // encrypted setter.
                ConfigProperties.setEncryptedString("ddnspassword", ddnspassword);

                // An empty hostname, username or password ends this run with a warning, and the
                // next due poll tries again.
                if ((ddnsHostname.equals("")) || (ddnsUsername.equals(""))
                        || ddnspassword.equals("")) {
                    log
                            .warn("Please check you ddns setting.Soem information is not correct or missed.");
                    return;
                }

                try {
                    ddns = null;

                    // The provider name is matched case-insensitively, and 3322.org and dyndns.com
                    // each use their own client and update host on port 80. Any other name ends
                    // the run without logging.
                    if (ddnsProvider.equalsIgnoreCase("3322.org")) {
                        ddns = Ddns3322Client.getInstance();                        
                        ddns.update("www.3322.org", 80, ddnsHostname,
                                ddnsUsername, ddnspassword);
                    } else {
                        if (ddnsProvider.equalsIgnoreCase("dyndns.com")) {
                            ddns = DynDnsClient.getInstance();
                            ddns.update("members.dyndns.org", 80, ddnsHostname,
                                    ddnsUsername, ddnspassword);
                        } else
                            return;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("public ip:" + ddns.getIp());
                    }
                } catch (IOException e) {
                    // An IOException from update is only logged, and later polls keep scheduling
                    // updates.
                    log.warn(e);
                }
            }
        }
    }
}
