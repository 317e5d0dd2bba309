package app.persistence;

import app.gui.table.ChangeListener;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import app.paging.PageDataSource;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

/**
 * Class for implementing PageDataSource interface
 */
public class PagedQuery implements PageDataSource, ChangeListener {
	private static Logger log = LogConfig.getLogger(PagedQuery.class);
	private String hql = null;
	private String suffix = "";
	private Hashtable params = null;

	/**
	 * Member constructor
	 * 
	 * @param hql
	 * @param suffix
	 * @param params
	 * @throws Exception if hql is null
	 */
	public PagedQuery(String hql, String suffix, Hashtable params)
			throws Exception {
		if (hql == null) {
			throw new Exception("The hibernate qury object is null!");
		}
		this.hql = hql;
		this.suffix = suffix;
		// An empty table is kept as null, so no where clause is appended.
		if (params != null && params.size() > 0) {
			this.params = params;
		}
	}

	/*
	 * @see app.paging.PageDataSource#getItems(int, int)
	 */
	public List getItems(int firstItem, int count) throws RemoteException,
			SQLException {
		return DataAccess.list2(hql + " " + suffix, this.params, firstItem,
				count);
	}

	/*
	 * @see app.paging.PageDataSource#getCount()
	 */
	public int getCount() throws RemoteException, SQLException {
		int count = 0;
		// hql must start at "from", e.g. "from Item" becomes "select count(*) from Item". The sort
		// suffix is left off. Hibernate 3.6 returns the count as a Long.
		List result = DataAccess.list2("select count(*) " + hql, this.params,
				-1, -1);
		if (result.size() > 0) {
			count = ((Number) result.get(0)).intValue();
		} else {
			log.error("Can't get the recort count number");
		}
		return count;
	}

	/**
	 * The field name goes straight into the query text and applies to later getItems calls.
	 */
	public void onChange(String sortingField, boolean sortASC) {
		suffix = " order by " + sortingField
				+ (sortASC ? " asc" : " desc");

	}
}
