/*
 * Table model holding rows as a list of row objects and columns as ColumnDef entries, with
 * header-click sorting. A header click sets or flips the sort column and direction and marks the
 * header with an arrow. It then either hands sorting to the registered listeners or sorts the rows
 * in place, using this model as the comparator. getValueAt throws here, so subclasses must
 * override it for display or for in-place sorting to work.
 */
package app.gui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SortableTableModel extends AbstractTableModel implements
		Comparator {
	protected ColumnDef[] columns = new ColumnDef[] {};
	protected String[] columnKeys = new String[] {};
	/**
	 * Starts as a synchronized list, but setRows and PageControl replace it with whatever list
	 * they pass in.
	 */
	protected List rows = Collections.synchronizedList(new ArrayList());
	protected int sortColumn = -1;
	protected boolean ascending = true;
	protected boolean sortable = false;
	protected boolean notifyListeners = false;
	protected Vector sortListeners = new Vector();

	public SortableTableModel() {
		this(true);
	}

	public SortableTableModel(boolean enableSorting) {
		sortable = enableSorting;
	}

	public int getRowCount() {
		return rows == null ? 0 : rows.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	public String getColumnKey(int columnIndex) {
		return this.columnKeys[columnIndex];
	}

	public String getColumnName(int columnIndex) {
		String columnString = columns[columnIndex].getTitle();
		if (sortable && columnIndex == sortColumn) {
			// The sorted column's title gets an up arrow when ascending and a down arrow when
			// descending.
			columnString += ascending ? " \u25b2" : " \u25bc";
		}
		return columnString;
	}

	public int getColumnWidth(int index) {
		return columns[index].getWidth();
	}

	public void addRow(Object obj) {
		rows.add(obj);
	}

	public void removeRow(int row) {
		rows.remove(row);
	}

	public void clearRows() {
		rows.clear();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		throw new UnsupportedOperationException(
				"Method getValueAt() not yet implemented.");
	}

	public Object getRow(int row) {
		return rows.get(row);
	}

	/**
	 * Clears the old list before switching to the new one, so anyone still holding the old list
	 * sees it emptied; passing the current list empties it.
	 */
	public void setRows(List rows) {
		if (this.rows != null) {
			this.rows.clear();
		}
		this.rows = rows;
	}

	public List getRows() {
		return this.rows;
	}
	/**
	 * Comparator API
	 */
	public int compare(Object o1, Object o2) {
		// Each row's index is found with indexOf, so two equal rows both resolve to the first
		// one's values.
		Object obj1 = getValueAt(rows.indexOf(o1), sortColumn);
		Object obj2 = getValueAt(rows.indexOf(o2), sortColumn);
		int result = 0;
		// Only Integer and String values are ordered; any other type, including null, compares as
		// equal, so those rows keep their relative order under Collections.sort.
		if (obj1 instanceof Integer) {
			result = ((Integer) obj1).compareTo((Integer) obj2);
		} else if (obj1 instanceof String) {
			result = ((String) obj1).compareTo((String) obj2);
		}
		if (!ascending)
			result = -result;
		return result;
	}

	public void clearSortListeners() {
		synchronized (sortListeners) {
			sortListeners.removeAllElements();
		}
	}

	public void addSortListener(ChangeListener listener) {
		if (sortListeners.contains(listener))
			return;
		sortListeners.addElement(listener);
	}

	public boolean isNotifyListeners() {
		return notifyListeners;
	}

	public void setNotifyListeners(boolean notifyListeners) {
		this.notifyListeners = notifyListeners;
	}

	public class HeaderSortListener extends MouseAdapter {
		protected JTable table;

		public HeaderSortListener(JTable table) {
			this.table = table;
		}

		public void mouseClicked(MouseEvent event) {
			TableColumnModel o = table.getColumnModel();
			// returned column index
			int column = o.getColumnIndexAtX(event.getX());
			if (column < 0)
				return;
			// returned model index
			int modelIndex = o.getColumn(column).getModelIndex();

			if (modelIndex < 0)
				return;
			// Clicking the sorted column again reverses direction; a new column starts ascending.
			if (sortColumn == modelIndex) {
				ascending = !ascending;
			} else {
				ascending = true;
				sortColumn = modelIndex;
			}

			// Refreshes every header title so the arrow moves to the new sort column.
			for (int i = 0; i < columns.length; i++) {
				TableColumn c = o.getColumn(i);
				c.setHeaderValue(getColumnName(c.getModelIndex()));
			}
			// redraw header
			table.getTableHeader().repaint();
			// With notifyListeners on, each sort listener gets the column key and direction so the
			// data can be reloaded sorted elsewhere, and a change event fires after each one;
			// otherwise the current rows are sorted in memory.
			if (notifyListeners) {
				synchronized (sortListeners) {
					int sizeofListener = sortListeners.size();
					for (int i = 0; i < sizeofListener; i++) {
						((ChangeListener) sortListeners.elementAt(i))
								.onChange(getColumnKey(modelIndex), ascending);
						fireTableDataChanged();
					}
				}
			} else {
				Collections.sort(rows, SortableTableModel.this);
			}

			// notify listener the data has changed.
			table.tableChanged(new TableModelEvent(SortableTableModel.this));
			table.repaint();
		}
	}

}
