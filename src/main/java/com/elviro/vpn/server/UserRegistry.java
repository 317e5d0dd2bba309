/*
 * Registers a new VPN user from a Properties map. It rejects a username that already exists, takes
 * the lowest free id from IdAllocator and an address from IpAllocator, and stores the password
 * encrypted with an "ENC:" prefix. It then saves the user through DataAccess, adds a DNS record
 * for the name and address, and posts event 15. createUser is synchronized on the singleton, so
 * two registrations in one JVM cannot run the id and IP steps at the same time.
 */
package com.elviro.vpn.server;

import app.crypto.PbeCipher;
import app.logging.LogConfig;
import app.persistence.DataAccess;
import app.persistence.SessionHolder;

import com.elviro.common.ByteUtil;
import com.elviro.vpn.common.DnsServerManager;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.type.User;

import java.util.Properties;

import org.apache.log4j.Logger;

public class UserRegistry
{
    private static Logger logger = LogConfig
            .getLogger(UserRegistry.class);

    private static UserRegistry instance = null;

    /**
     * Created lazily under the class lock. createUser itself is synchronized on this instance.
     */
    public static synchronized UserRegistry getInstance()
    {
        if (instance == null)
            instance = new UserRegistry();
        return instance;
    }

    /**
     * Throws when the username exists or the IP pool is exhausted; in those cases nothing has been
     * saved.
     */
    public synchronized User createUser(Properties props)
            throws Exception
    {
        User user = null;

        String username = props.getProperty("username");
        User oldUser = HibernateUtil.findUserByName(username);
        if (oldUser != null)
        {
            // Already registered
            throw new Exception("The User Name  (" + username
                    + ") exists!Please change User Name.\n,detailReason=userExist,username="
                    + username);
        }

        user = new User();
        // Requests a single id from the "id" column of User over the shared session.
        int ids[] = IdAllocator.allocateIds(SessionHolder.getSession(), "User", "id", 1);
        if (ids != null && ids.length>0)
        {
            user.setUid(new Integer(ids[0]));
        }
        else
        {
            // The failure is only logged, and the user goes on to be saved without a uid.
            logger.error("Can't create the id of user:" + username);
        }

        String password = props.getProperty("password");

        user.setUsername(username);
        // The prefix marks the stored password as encrypted.
        user
                .setPassword("ENC:"
                        + PbeCipher.getInstance().encrypt(password));
        
        // Called while this object's lock is held, which serializes it with other registrations.
        String ip = IpAllocator.getInstance().allocateIp();
        user.setIp(ip);

        String fullname = props.getProperty("fullname");
        user.setFullname( fullname
        );
        if (logger.isDebugEnabled() && fullname != null)
        {
            // getBytes() with no argument uses the platform default charset, so the dump shows the
            // bytes in that encoding.
            logger.debug("fullname bytes:/" + ByteUtil.toDebugString(fullname.getBytes()) + "/");
        }

        user.setEmail(props.getProperty("email"));
        user.setAddress(props.getProperty("address"));

        // Hibernate save
        DataAccess.save(user);
        if (logger.isInfoEnabled())
        {
            logger.info("Created new account online:" + username);
        }

        // Add a new DNS record
        DnsServerManager.getInstance().addRecord(username, user.getIp());

        // Posted only after the user is saved and the DNS record is added.
        EventMessage.postEvent(15);

        return user;
    }
}
