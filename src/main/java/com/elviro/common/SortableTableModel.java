/*
 * Wraps a TableModel and shows its rows through the rows array, which maps each view row to a row
 * of the wrapped model. Sorting permutes only that array; reads and writes at view row r go to
 * rows[r].modelRow. Listeners are registered on the wrapped model itself. syncRows and
 * fireTableDataChanged rebuild the array as identity order, so a change in row count or a
 * data-change notification drops the current sort.
 */
package com.elviro.common;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A wrapper for table models that support sorting by columns.
 * 
 */

public class SortableTableModel extends AbstractTableModel {
	private TableModel model;
	private int sortColumn;

	/**
	 * Constructors a sortable table.
	 * 
	 * @param model
	 *            the table model that is being wrapped.
	 */
	public SortableTableModel(TableModel model) {
		this.model = model;
		// Starts with the identity mapping, so view row i shows model row i.
		rows = new SortableRow[this.model.getRowCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new SortableRow();
			rows[i].modelRow = i;
		}
	}

	/**
	 * Sorts the model rows according to a given column.
	 * 
	 * @param c
	 *            the column to sort by.
	 */
	public void sortByColumn(int c) {
		sortColumn = c;
		Arrays.sort(rows);
		super.fireTableDataChanged();
		// Listeners were added to the wrapped model, so its fireTableDataChanged is the call that
		// reaches them.
		if (model instanceof AbstractTableModel) {
			((AbstractTableModel) model).fireTableDataChanged();
		}
	}

	/**
	 * Installs the sort filter for a table header. Double-clicking on the header
	 * will sort the contents by the clicked column.
	 * 
	 * @param table
	 *            the table whose header should be sorted.
	 */
	public void installSortListener(final JTable table) {
		JTableHeader header = table.getTableHeader();
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// Only double-clicks sort. The view column is converted to a model column, so
				// reordered columns still sort the right data.
				if (event.getClickCount() < 2)
					return;
				int tableColumn = table.columnAtPoint(event.getPoint());
				int modelColumn = table.convertColumnIndexToModel(tableColumn);
				// The order starts as "ascend" and flips on each double-click, so the first
				// double-click sorts in descending order.
				if (sortOrder.equals("descend")) {
					sortOrder = "ascend";
				} else {
					sortOrder = "descend";
				}
				sortByColumn(modelColumn);
			}
		});
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		model.addTableModelListener(l);
	}

	@Override
	public Class getColumnClass(int c) {
		return model.getColumnClass(c);
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int c) {
		return model.getColumnName(c);
	}

	@Override
	public void fireTableDataChanged() {
		super.fireTableDataChanged();
		if (model instanceof AbstractTableModel) {
			((AbstractTableModel) model).fireTableDataChanged();
		}

		// Resets the mapping to identity after notifying, which discards any sort.
		rows = new SortableRow[model.getRowCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new SortableRow();
			rows[i].modelRow = i;
		}
	}

	@Override
	public int getRowCount() {
		syncRows();
		return rows.length;
	}

	private void syncRows() {
		// Rebuilds only when the row count differs from the wrapped model's; an unchanged count
		// keeps the existing permutation.
		if (rows.length != model.getRowCount()) {
			rows = new SortableRow[model.getRowCount()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new SortableRow();
				rows[i].modelRow = i;
			}
		}
	}

	@Override
	public Object getValueAt(int r, int c) {
		syncRows();
		return model.getValueAt(rows[r].modelRow, c);
	}

	@Override
	public boolean isCellEditable(int r, int c) {
		return model.isCellEditable(rows[r].modelRow, c);
	}

	@Override
	public void setValueAt(Object obj, int r, int c) {
		model.setValueAt(obj, rows[r].modelRow, c);
	}

	private SortableRow[] rows;
	private String sortOrder = "ascend";

	private class SortableRow implements Comparable {
		public int modelRow;

		public int compareTo(Object o) {
			SortableRow other = (SortableRow) o;

			Object obj1 = model.getValueAt(modelRow, sortColumn);
			Object obj2 = model.getValueAt(other.modelRow, sortColumn);
			
			// Values whose string forms both parse as Integer are compared as numbers, so 10 sorts
			// after 9 and not before it as text. If either fails to parse, raw values are compared
			// when obj1 is Comparable, and otherwise in model row order; a null obj1 becomes
			// "null", fails to parse, and falls back to row order.
			try {
				Comparable c1 = Integer.valueOf(String.valueOf(obj1));
				Comparable c2 = Integer.valueOf(String.valueOf(obj2));
			if (c1 instanceof Comparable) {
				if (sortOrder.equals("ascend")) {
					return c1.compareTo(c2);
				} else {
					return c2.compareTo(c1);
				}
				
			} else {
				return modelRow - other.modelRow;
			}} catch (NumberFormatException e){

			if (obj1 instanceof Comparable) {
				if (sortOrder.equals("ascend")) {
					return ((Comparable) obj1).compareTo(obj2);
				} else {
					return ((Comparable) obj2).compareTo(obj1);
				}
				
			} else {
				return modelRow - other.modelRow;
			}}
		}
	}
}
