/*
 * Hands out client IP addresses in the local peer's subnet from an in-memory free pool. When the
 * pool is empty it reloads every ip stored in the user table into usedIps. It then gets candidates
 * from IpUtils.listIpRange, seeded with lastIp or, before any allocation, the server's own
 * address, keeps those not in use and calls itself again to take one. The instance is a lazily
 * created singleton, and lastIp carries the scan position between calls.
 */
package com.elviro.vpn.server;

import app.logging.LogConfig;
import app.net.IpUtils;
import app.persistence.SessionHolder;

import com.elviro.vpn.common.type.PeerInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

public class IpAllocator
{
    private static Logger logger = LogConfig
            .getLogger(IpAllocator.class);

    /**
     * The synchronized wrappers make each add or remove atomic, but allocateIp as a whole is not
     * synchronized; UserRegistry.createUser calls it while holding its own lock.
     */
    private List<String> freeIps = Collections.synchronizedList(new ArrayList<String>());

    private List<String> usedIps = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Empty until the first address is handed out or a range turns out to have no free addresses.
     */
    private String lastIp = "";

    private static IpAllocator instance = null;

    public static IpAllocator getInstance()
    {
        if (instance == null)
            instance = new IpAllocator();
        return instance;
    }

    public String allocateIp() throws Exception
    {
        PeerInfo pi = PeerInfo.getLocalInfo();
        String netmask = pi.getNetmask();
        String firstIp = pi.getHostname();

        // Takes the first pooled address and marks it used. If it is the server's own address it
        // is dropped and the call recurses to take the next one.
        if (freeIps.size() > 0)
        {
            // Allocate from free pool
            String free = freeIps.remove(0);
            usedIps.add(free);
            if (free.equals(firstIp))
            {
                // Can't use the server IP
                return allocateIp();
            }

            lastIp = free;
            return free;
        }
        else
        {
            // Fetch new batch of allocated IPs from
            // database

            usedIps.clear();

            // Loads every stored address so candidates already assigned to a user can be left out.
            String allocSql = "select ip from user order by ip";
            ResultSet rs = null;
            Statement stmt = null;
            try
            {

                // Uses the JDBC connection behind the shared session; the statement and result set
                // are closed in the finally block.
                stmt = SessionHolder.getSession().connection().createStatement();
                rs = stmt.executeQuery(allocSql);
                while (rs.next())
                {
                    String usedIp = rs.getString(1);
                    usedIps.add(usedIp);
                }
            } catch (HibernateException e)
            {
                // Database errors are logged and passed on to the caller.
                logger.error(e, e);
                throw e;
            } catch (SQLException e)
            {
                logger.error(e, e);
                throw e;
            } finally
            {
                if (rs != null)
                {
                    try
                    {
                        rs.close();
                    } catch (SQLException e)
                    {
                        logger.error(e, e);
                    }
                }
                if (stmt != null)
                {
                    try
                    {
                        stmt.close();
                    } catch (SQLException e)
                    {
                        logger.error(e, e);
                    }
                }
            }

            List<String> ipset = IpUtils.listIpRange(netmask, lastIp
                    .equals("") ? firstIp : lastIp, 65535);
            freeIps.clear();

            boolean exhausted = false;
            // A range with fewer than 1000 candidates counts as the end of the subnet, and only
            // then does an empty pool raise the exhaustion error.
            if (ipset.size() < 1000)
            {
                exhausted = true;
            }

            int n = ipset.size();
            for (int i = 0; i < n; ++i)
            {
                String one = ipset.get(i);
                if (!usedIps.contains(one))
                    freeIps.add(one);
            }
            if (exhausted && freeIps.size() == 0)
            {
                throw new Exception(
                        "The sub-network IP Resource is exhausted!\nPlease modify netmask for more sub-network IP resource.\n,detailReason=subnetIPresourceExhausted");
            }

            // With 1000 or more candidates all in use, the next scan is seeded from the last
            // candidate. For example, a fully used range ending at address X makes the recursive
            // call list addresses starting from X.
            if (freeIps.size() == 0)
            {
                // Nothing free in this range; the next scan starts at its end.
                lastIp = ipset.get(n - 1);
            }

            // Recursion ends when the pool has an entry or the exhaustion exception is thrown.
            return allocateIp();
        }
    }
}
