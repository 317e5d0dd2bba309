package app.persistence;

import app.logging.LogConfig;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Static helpers that work on the session from SessionHolder, one transaction per write action.
 */
public class DataAccess {
	private static Logger log = LogConfig.getLogger(DataAccess.class);
	
	/**
	 * Execute the given action with the object given
	 * 
	 * @param obj -
	 *            target object
	 * @param action -
	 *            type of action: save, update, merge, simpledelete or delete
	 * @throws Exception
	 */
	public static void executeAction(Object obj, String action)
			throws Exception {
		executeActionWithHql(obj, action, null, null);
	}

	public static void update(Object obj) throws Exception {
		executeAction(obj, "update");
	}

	public static void merge(Object obj) throws Exception {
		executeAction(obj, "merge");
	}

	public static void save(Object obj) throws Exception {
		executeAction(obj, "save");
	}
	
	public static void delete(Object obj) throws Exception{
		executeAction(obj,"simpledelete");
	}

	/**
	 * action-method map <br>
	 * action---------method <br>
	 * 
	 * update --------- update <br>
	 * 
	 * save----------- save
	 * 
	 * Runs an action with the given hql or object.
	 * 
	 * @param obj
	 *            If obj is not null, action will be completed by calling methods
	 *            of Hibernate Session. Also the hql param will be ignored in
	 *            this case.
	 * @param action
	 *            Name of Hibernate Session methods. The "delete" action uses
	 *            the hql param to run a bulk delete.
	 * @param hql
	 *            cannot be null or empty string if obj is null.
	 * @param params
	 *            If particular type of param is not supported, an error message
	 *            will be logged, and the param will be ignored.
	 * @throws Exception
	 * 
	 */
	public static void executeActionWithHql(Object obj, String action,
			String hql, Hashtable params) throws Exception {
		// Each action runs in its own transaction: rolled back on any exception, otherwise
		// committed in finally. The session is then cleared, so objects become detached.
		Session session = null;
		Transaction tx = null;
		boolean exc = false;
		try {
			session = SessionHolder.getSession();
			tx = session.beginTransaction();
			// Checked after beginTransaction so the finally block still rolls the transaction
			// back.
			if (obj == null && !action.equals("delete")) {
				throw new Exception("The object is null!"
						+ "Please check the data.");
			}
			// An unknown action name matches no branch, and the empty transaction is committed.
			if (action.equals("save")) {
				session.save(obj);
			} else if (action.equals("update")) {
				session.update(obj);
			} else if (action.equals("merge")) {
				session.merge(obj);
			} else if (action.equals("simpledelete")){
				session.delete(obj);
			} else if (action.equals("delete")) {
				if (hql == null || hql.trim().equals("")) {
					throw new Exception("The hql is null or empty!");
				}
				// -1 for both bounds turns off paging for the bulk delete.
				Query query = createQuery(hql, params, -1, -1, session);
				query.executeUpdate();
			}
			session.flush();
		} catch (Exception e) {
			exc = true;
			log.error(e, e);
			throw e;
		} finally {
			if (tx != null) {
				if (exc) {
					tx.rollback();
				} else if (tx.isActive()) {
					tx.commit();
				}
			}
			if(session!=null){
				// Clears the shared session, which detaches every object loaded through it,
				// including objects other callers loaded.
				session.clear();
			}
		}
	}

	public static Object load(Class c, Serializable id) throws Exception {
		Session session = SessionHolder.getSession();
		// Pending changes are flushed, then the cache is dropped. session.load may return an
		// uninitialized proxy that is read only when accessed.
		session.flush();
		session.clear();
		Object obj = session.load(c, id);
		return obj;
	}

	/**
	 * Builds a where clause with a named parameter for each key.
	 * 
	 * @param params
	 * @return the where clause, or an empty string if params is null
	 */
	private static String buildWhereClause(Hashtable params) {
		// Keys {name, age} give " where  name = :name and  age = :age", in Hashtable order. An
		// empty table gives just " where ", so callers pass null instead.
		if (params != null) {
			String ret = " where ";
			Enumeration keys = params.keys();
			boolean first = true;
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				if (first != true) {
					ret += " and ";
				}
				ret += " " + key + " = :" + key;
				first = false;
			}
			return ret;
		}
		return "";
	}

	/**
	 * Bind parameters to the query object based on types of the parameter.
	 * 
	 * @param query
	 * @param params
	 */
	private static void bindParameters(Query query, Hashtable params) {
		if (params != null) {
			Enumeration keys = params.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				Object value = params.get(key);
				// Only String, Integer, Long, Boolean and Date are bound. Other values are logged
				// and left unbound.
				if (value instanceof String) {
					query.setString(key, (String) value);
				} else if (value instanceof Integer) {
					query.setInteger(key, ((Integer) value).intValue());
				} else if (value instanceof Long) {
					query.setLong(key, ((Long) value).longValue());
				} else if (value instanceof Date) {
					query.setTimestamp(key, (Date) value);
				} else if (value instanceof Boolean) {
					query.setBoolean(key, ((Boolean) value).booleanValue());
				} else {
					log.error("The type is not supported!");
				}
			}
		}
	}

	
	public static void executeSql(String sql)  {
		Statement stmt = null;
		try {
			// Runs on the session's JDBC connection outside any transaction handled here. Errors
			// are printed, not thrown.
			stmt= SessionHolder.getSession().connection().createStatement();
			stmt.execute(sql);
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	/**
	 * Iterates over the results of the given hql.
	 * 
	 * @param hql
	 * @param params
	 */
	public static Iterator iterate2(String hql, Hashtable params) {
		Query query = null;
		Iterator it = null;
		query = createQuery(hql, params, -1, -1, SessionHolder.getSession());
		// The iterator reads through the session, so the session must stay open while it is used.
		it = query.iterate();
		return it;
	}

	private static Query createQuery(String hql, Hashtable params,
			int firstResult, int maxResults, Session session) {
		Query query = null;
		boolean exc = false;
		try{
			// A clause is added only when " where " is not found after position 0. For example,
			// "from User" with {id} becomes "from User where  id = :id".
			if (hql.toLowerCase().indexOf(" where ") <= 0) {
				hql += buildWhereClause(params);
			}
			query = session.createQuery(hql);
			bindParameters(query, params);
			if (firstResult >= 0)
				query.setFirstResult(firstResult);
			if (maxResults >= 0)
				query.setMaxResults(maxResults);			
		} catch (Exception e) {
			exc = true;
			log.error(e, e);
			throw new HibernateException(e);
		}
		return query;
	}
	
	/**
	 * Lists the results of the given hql.
	 * 
	 * @param hql
	 * @param params
	 * @param firstResult -1 means not used
	 * @param maxResults -1 means not used
	 */
	public static List list2(String hql, Hashtable params, int firstResult, int maxResults) {
		List list = null;
		Query query = null;
		Session session = SessionHolder.getSession();
		query = createQuery(hql, params, firstResult, maxResults, session);
		list = query.list();
		return list;
	}
}
