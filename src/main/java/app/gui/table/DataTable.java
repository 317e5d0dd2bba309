/*
 * JTable that builds its columns from the model's ColumnDef array instead of letting Swing derive
 * them, draws rows in alternating colours, and sorts through the model's header click listener.
 */
package app.gui.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class DataTable extends JTable {

	public DataTable(SortableTableModel model) {
		this(model, false);
	}

	public DataTable(SortableTableModel model, boolean autoresize) {
		// Turned off before setModel so Swing does not add default columns that would duplicate
		// the ones added below.
		setAutoCreateColumnsFromModel(false);
		setModel(model);

		if (!autoresize) {
			setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		}

		setRowHeight(20);
		for (int i = 0; i < model.getColumnCount(); i++) {
			DefaultTableCellRenderer dtcr = new StripedRenderer();
			dtcr.setHorizontalAlignment(model.columns[i].getAlignment());
			TableColumn column = new TableColumn(i, model.columns[i].getWidth(),
					dtcr, null);
			addColumn(column);
		}

		JTableHeader header = getTableHeader();
		header.setUpdateTableInRealTime(true);
		// The listener is an inner class of the model, so a header click changes that model's sort
		// state.
		header.addMouseListener(model.new HeaderSortListener(this));
		header.setReorderingAllowed(true);
	}

	private class StripedRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			// Unselected even rows are light gray and odd rows white, so row 0 is gray.
			setBackground(isSelected ? table.getSelectionBackground()
					: 0 == row % 2 ? Color.LIGHT_GRAY : Color.WHITE);
			setForeground(isSelected ? table.getSelectionForeground() : table
					.getForeground());
			return this;
		}

	}

}
