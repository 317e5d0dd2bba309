/*
 * Holds table rows as Object arrays in a Vector, with index-checked delete and replace that report
 * failure as -1, and cell access that does no bounds check.
 */
package app.data;

import app.logging.LogConfig;

import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class AbstractRowData {
	public static Logger logger = LogConfig
			.getLogger(AbstractRowData.class);

	protected Vector rows = new Vector();
	protected Vector columns = new Vector();
	protected Vector buffer = new Vector();
	
	public int addRowData(Object[] sRow) {
		rows.addElement(sRow);
		return 0;
	}

	public int deleteRowData(int rowIndex) {
		// Valid indices run from 0 to size-1; with 3 rows, index 3 fails the size check and
		// returns -1 without removing anything.
		if (rows.size() >= rowIndex + 1 && rowIndex >= 0) {
			rows.removeElementAt(rowIndex);
			return 0;
		} else {
			logger
					.debug("AbstractData.delRowData error: index is invalided");
			return -1;
		}
	}

	public int modifyRowData(int rowIndex, Object[] sRow) {
		if (rows.size() >= rowIndex + 1 && rowIndex >= 0) {
			rows.setElementAt(sRow, rowIndex);
			return 0;
		} else {
			logger
					.debug("AbstractData.modRowData error: index is invalided");
			return -1;
		}
	}

	public int setCell(int rowIndex, int columnIndex, Object value) {
		// No index check here: a bad row or column index throws from Vector or the array, and the
		// cast assumes every row was added as an Object array.
		Object[] sRow = (Object[]) rows.elementAt(rowIndex);
		sRow[columnIndex] = value;
		return 0;
	}

	public Object getCell(int rowIndex, int columnIndex) {
		return ((Object[]) rows.elementAt(rowIndex))[columnIndex];
	}

	public Vector getColumns() {
		return columns;
	}

	public void setColumns(Vector columns) {
		this.columns = columns;
	}

	public Vector getRows() {
		return rows;
	}

}
