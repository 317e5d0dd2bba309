/*
 * Holds table rows as Object arrays in Vectors. dataRows holds the live rows; updatedRows records
 * changed rows, keyed by their first element. Index-based edits report success as 0 and failure as
 * -1 instead of throwing. Subclasses supply buildRow and the text form.
 */
package com.elviro.common;

import java.util.Vector;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

public abstract class RecordBuffer {
	protected static Logger log = LogConfig.getLogger(RecordBuffer.class);

	protected Vector spareRows = new Vector();
	protected Vector tempRows = new Vector();
	protected Vector dataRows = new Vector();
	protected Vector pendingRows = new Vector();
	protected Vector deletedRows = new Vector();
	protected Vector updatedRows = new Vector();
	protected Vector staleRows = new Vector();

	/**
	 * 
	 * 加行数据 * @param strRow
	 * 
	 * @return
	 */
	public int addRow(Object[] strRow) {
		dataRows.addElement(strRow);
		return 0;
	}

	/**
	 * 
	 * 删行数据
	 * 
	 * @return
	 */
	public int deleteRow(int idx) {
		// Valid indexes are 0 to size-1; with 3 rows, idx 3 fails because 3 < 3+1, and a message
		// is printed.
		if (dataRows.size() < idx + 1 || idx < 0) {
			System.out
					.println("AbstractData.delRowData error: index is invalided");
			return -1;
		} else {
			dataRows.removeElementAt(idx);
			return 0;
		}
	}

	public abstract int buildRow(Object[] row);

	@Override
	public abstract String toString();

	/**
	 * Empties the data, pending, updated and deleted lists; the spare, temp and stale lists are
	 * left as they are.
	 */
	public void clearAll() {
		dataRows.removeAllElements();
		pendingRows.removeAllElements();
		updatedRows.removeAllElements();
		deletedRows.removeAllElements();
	}

	public void clearRows() {
		dataRows.removeAllElements();
	}

	public void clearPendingRows() {
		pendingRows.removeAllElements();
	}

	public void clearUpdatedRows() {
		updatedRows.removeAllElements();
	}

	public void clearDeletedRows() {
		deletedRows.removeAllElements();
	}

	/**
	 * 
	 * 替换行数据
	 * 
	 * @return
	 */
	public int updateRow(int idx, Object[] strRow) {
		if (dataRows.size() < idx + 1 || idx < 0) {
			System.out
					.println("AbstractData.modRowData error: index is invalided");
			return -1;
		} else {
			dataRows.setElementAt(strRow, idx);
			return 0;
		}
	}

	/**
	 * 
	 * 替换字段数据
	 * 
	 * @return
	 */
	public int setCell(int rid, int cid, Object str) {
		// Any failure, such as a bad row or column index or a row that is not an Object array,
		// prints a stack trace and returns -1. getCell below throws instead.
		try {
			Object[] tmp = (Object[]) dataRows.elementAt(rid);
			tmp[cid] = str;
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * 
	 * 取字段数据
	 * 
	 * @return
	 */
	public Object getCell(int rid, int cid) {
		Object[] tmp = (Object[]) dataRows.elementAt(rid);
		return tmp[cid];
	}
	
	public void recordUpdate(Object[] strRow) {
		boolean exist = false;
		int i;
		// Matches rows on element 0 by reference identity (==). An existing entry is replaced in
		// place at index i, and a new key is appended, so each key appears at most once.
		for(i = 0;i < updatedRows.size();i++) {
			Object[] ob = (Object[])updatedRows.elementAt(i);
			if(ob[0] == strRow[0]) {
				exist = true;
				break;
			}
		}
		if(!exist) {
			updatedRows.addElement(strRow);
		} else {
			updatedRows.setElementAt(strRow, i);
		}
	}
}
