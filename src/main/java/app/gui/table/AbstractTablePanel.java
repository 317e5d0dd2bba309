/*
 * Base panel that stacks a toolbar, a scrolling data table and a paging bar, and hands the current
 * paginator to the paging bar whenever the table model changes.
 */
package app.gui.table;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import app.paging.PageDataSource;
import app.paging.Paginator;

public abstract class AbstractTablePanel extends JPanel{
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	protected SortableTableModel tableModel = null;
	protected DataTable table = null;
	
	protected int pageSize = StringUtils.getDefaultPageSize();

	protected PageDataSource context;
	protected Paginator pager;
	protected PageControl pageControl = null;
	
	protected AbstractToolBar toolBar = null;

	protected abstract void initTable();

	/**
	 * Subclasses must create table, tableModel, toolBar, pageControl and pager in initTable,
	 * because every later step here uses them.
	 */
	protected void buildLayout() {
		
			
			initTable();

			
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(toolBar, BorderLayout.NORTH);
			panel.add(new JScrollPane(table), BorderLayout.CENTER);
			panel.add(pageControl, BorderLayout.SOUTH);

			setLayout(new BorderLayout());		
			add(panel, BorderLayout.CENTER);
			tableModel.addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent event) {
					pageControl.setPager(pager);
				}
			});

			// Fires once so the listener above gives the pager to pageControl straight after
			// layout.
			tableModel.fireTableDataChanged();
		

		
	}
}
