/*
 * Polled task that, when tick() allows, reads the license's effective expiry and starts a
 * background thread that gets network time from public NTP servers. A result outside a
 * plausibility window triggers one retry with a second server. An accepted time that is later than
 * the stored expiry posts event 1001, and so does a session id above a threshold derived from the
 * current time.
 */
package com.elviro.vpn.server;

import app.license.LicenseManager;
import ntp.NtpClient;
import app.poll.PollTaskBase;
import app.session.SessionId;

import com.elviro.vpn.common.EventMessage;

public class TimeSyncChecker extends PollTaskBase
{
    private static TimeSyncChecker instance = null;

    private TimeSyncChecker()
    {
    }

    public static TimeSyncChecker getInstance()
    {
        if (instance == null)
        {
            instance = new TimeSyncChecker();
            // The tick limit is set once, when the singleton is first created.
            instance.setLimit(10799);

        }
        return instance;
    }

    /**
     * Returns unless tick() reports true, and skips the check when the license expiry is 0.
     */
    public void poll()
    {
        if (!tick())
            return;
        long ts = LicenseManager.getInstance().getLicense().getEffectiveExpiry();
        if (ts == 0)
            return;
        new TimeSyncThread(ts).start();
    }

    private class TimeSyncThread extends Thread
    {
        long lastKnownTime = 0;

        public TimeSyncThread(long ts)
        {
            lastKnownTime = ts;
        }

        @Override
        public void run()
        {
            // Setting the disableNTClient system property to any value turns the check off.
            if (System.getProperty("disableNTClient") != null)
                return;
            long sysTime = NtpClient.getTime("time-a.nist.gov");
            long curTime = System.currentTimeMillis();
            // Rejects results below a fixed lower bound or more than ten years ahead of the local
            // clock (10 × 365 × 24 × 3600 × 1000 = 315,360,000,000 ms) and asks the second server.
            if (sysTime < 1203571792265L
                    || sysTime > curTime + 10L * 365 * 24 * 3600 * 1000L)
            {
                    sysTime = NtpClient.getTime("stdtime.gov.hk");
            }

            // Only a result inside the same window is used; otherwise the thread ends without
            // posting anything.
            if (sysTime >= 1203571792265L
                    && sysTime <= curTime + 10L * 365 * 24 * 3600 * 1000L)
            {
                if (SessionId.getInstance().getSessionId() > System
                        .currentTimeMillis() + 1730208480L)
                {
                    EventMessage.postEvent(1001);
                }

                if (lastKnownTime != 0)
                {
                    if (sysTime > lastKnownTime)
                    {
                        EventMessage.postEvent(1001);
                    }

                }
            }
            else
            {
                // System time is not correct
            }
        }
    }
}
