/*
 * Opens Hibernate sessions on demand from a SessionFactory that is built only when first needed,
 * and hands the current one to callers. getSession stores it in a static field or a ThreadLocal,
 * depending on sessionMode, and closeSession closes it so that the next getSession opens a fresh
 * one.
 */
package app.persistence;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Holds the Hibernate SessionFactory and the current Hibernate Session.<br>
 * In MODE_THREAD_LOCAL each thread keeps its own Session; in MODE_SINGLETON
 * one Session is shared by all callers.
 */
public class SessionHolder {
    /**
     * Read once, when the factory is first built.
     */
    private static String CONFIG_PATH = "/hibernate.cfg.xml";
    private static final ThreadLocal sessionThreadLocal = new ThreadLocal();
    private static final Configuration configuration = new Configuration();
    private static SessionFactory sessionFactory;
    private static Session session = null;

    private final static int MODE_THREAD_LOCAL = 1;
    private final static int MODE_SINGLETON = 2;
    /**
     * Fixed at MODE_SINGLETON, so every caller and every thread gets the same Session.
     */
    private static int sessionMode = MODE_SINGLETON;

    public static synchronized Session getSession() throws HibernateException {
        Session session = null;
        if (sessionMode == MODE_THREAD_LOCAL) {
            session = (Session) sessionThreadLocal.get();
        } else if (sessionMode == MODE_SINGLETON) {
            session = SessionHolder.session;
        }

        // A closed session counts as absent, so a session closed by closeSession is replaced here
        // even though the singleton field still holds it.
        if (session == null || !session.isOpen()) {
            if (sessionFactory == null) {
                try {
                    configuration.configure(CONFIG_PATH);
                    sessionFactory = configuration.buildSessionFactory();
                } catch (Exception e) {
                    System.err.println("%%%% Error Creating SessionFactory %%%%");
                    e.printStackTrace();
                }
            }
            session = sessionFactory != null ? sessionFactory.openSession() : null;
            if (sessionMode == MODE_THREAD_LOCAL) {
                sessionThreadLocal.set(session);
            } else if (sessionMode == MODE_SINGLETON) {
                SessionHolder.session = session;
            }
        }
        return session;
    }

    public static void closeSession() throws HibernateException {
        Session session = null;
        if (sessionMode == MODE_THREAD_LOCAL) {
            session = (Session) sessionThreadLocal.get();
            // The ThreadLocal is cleared, so this thread's next getSession opens a new session.
            sessionThreadLocal.set(null);
        } else if (sessionMode == MODE_SINGLETON) {
            session = SessionHolder.session;
        }
        if (session != null) {
            session.close();
        }
    }

    //make it uninstantiable
    private SessionHolder() {
    }

}
