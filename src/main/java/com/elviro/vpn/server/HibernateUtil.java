/*
 * Builds one Hibernate SessionFactory when the class loads and hands out sessions, one per thread,
 * kept in a ThreadLocal. findUserByName runs a parameterized HQL lookup in its own transaction,
 * then flushes and clears the session but leaves it open. closeSession ends the current thread's
 * session. If the factory cannot be built, the error is logged and class loading fails with
 * ExceptionInInitializerError.
 */
package com.elviro.vpn.server;

import app.logging.LogConfig;

import com.elviro.vpn.common.type.User;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.classic.Session;

public class HibernateUtil
{
    private static Logger logger = LogConfig
            .getLogger(HibernateUtil.class);

    /**
     * Set once in the static block; Configuration.configure() reads the default Hibernate
     * configuration resource.
     */
    private static final SessionFactory sessionFactory;

    static
    {
        try
        {
            sessionFactory = new Configuration().configure()
                    .buildSessionFactory();
        } catch (Throwable ex)
        {
            logger.error("Initial SessionFactory creation failed.", ex);
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static final ThreadLocal<Session> sessionHolder = new ThreadLocal<Session>();

    public static Session fixedSession = null;

    /**
     * Declared before the static block that reads it, so the block sees true, fixedSession is
     * never opened, and getSession always takes the ThreadLocal path.
     */
    private static boolean useThreadLocal = true;
    static
    {
        if (!useThreadLocal)
            fixedSession = sessionFactory.openSession();
    }

    /**
     * Opens a session for the calling thread on first use. It stays open until that same thread
     * calls closeSession.
     */
    private static Session getSession() throws HibernateException
    {
        Session session = null;

        if (useThreadLocal)
        {
            session = sessionHolder.get();
            if (session == null)
            {
                session = sessionFactory.openSession();
                sessionHolder.set(session);
            }
        }
        else
        {
            session = fixedSession;
        }

        return session;
    }

    /**
     * The slot is cleared before closing, so the next getSession on this thread opens a new
     * session even if close throws.
     */
    public static void closeSession() throws HibernateException
    {
        Session session = sessionHolder.get();
        sessionHolder.set(null);
        if (session != null)
            session.close();
    }

    /**
     * Returns the first user whose username matches, or null when there is no match or any
     * exception occurs; exceptions are logged and the transaction is rolled back.
     */
    public static User findUserByName(String username)
    {
        Transaction tx = null;
        boolean rollbackTx = false;
        Session session = null;

        try
        {
            session = getSession();
            tx = session.beginTransaction();
            String sql = "from User as u where u.username=:username";
            Query query = session.createQuery(sql);
            query.setString("username", username);

            Iterator iter = query.list().iterator();

            // Returns at the first result, so any further rows with the same name are ignored.
            while (iter.hasNext())
            {
                return (User) iter.next();
            }
            return null;
        } catch (Exception e)
        {
            rollbackTx = true;
            logger.error(e, e);
        } finally
        {
            // The finally block runs on the return paths too: the transaction is committed after a
            // normal lookup and rolled back after an exception.
            if (tx != null)
            {
                if (rollbackTx)
                {
                    tx.rollback();
                } else
                {
                    tx.commit();
                }
            }
            if(session != null) {
                // clear() evicts every loaded instance, so the returned User is detached from the
                // session.
                session.flush();
                session.clear();
            }
        }
        return null;
    }

    /**
     * Starts 1,000,000 threads 1 ms apart. Each thread holds the class lock while printing the IP
     * of user "test" and gets its own ThreadLocal session, which is never closed. Afterwards the
     * method sleeps 10 seconds and calls System.gc, 100 times.
     */
    public static void stressTest(String[] args)
    {
        for (int i = 0; i < 1000000; ++i)
        {
            Thread one = new Thread()
            {
                @Override
                public void run()
                {
                    synchronized (HibernateUtil.class)
                    {
                        System.out
                                .println(""
                                        + HibernateUtil.findUserByName("test")
                                                .getIp());
                    }
                }
            };
            one.start();

            try
            {
                Thread.sleep(1);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            for (int i = 0; i < 100; i++)
            {
                Thread.sleep(10000);
                System.gc();
            }
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

}
