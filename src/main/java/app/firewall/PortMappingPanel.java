/*
 * Shows the client's multi-listener targets as a two-column table of protocol and port, with
 * paging, inside a single lazily created panel. The rows come from ClientState's listener list,
 * which is wrapped in a PagedList and cut into pages by a Paginator; initTable loads only page 1.
 * refreshTable does not fetch the list again.
 */
package app.firewall;

import app.gui.table.AbstractTablePanel;
import app.gui.table.ColumnDef;
import app.gui.table.DataTable;
import app.gui.table.PageControl;
import app.gui.table.PagedList;
import app.gui.table.SortableTableModel;
import app.i18n.LocalizedMessages;
import app.net2.NetTarget;
import app.paging.Paginator;

import com.elviro.vpn.common.ClientState;

import java.awt.Dimension;

public class PortMappingPanel extends AbstractTablePanel
{

	/**
	 * Shared instance, created on the first getInstance call; the constructor is private, so all
	 * callers get this one panel.
	 */
	private static PortMappingPanel instance = null;

	public static PortMappingPanel getInstance()
	{

		if (instance == null)
		{
			instance = new PortMappingPanel();
		}
		return instance;

	}

	private PortMappingPanel()
	{
		tableModel = new PortTableModel();
		buildLayout();
		setPreferredSize(new Dimension(640, 480));
	}

	public void refreshTable()
	{
		// Only tells the table to redraw from the rows it already holds; nothing is reloaded from
		// ClientState or the pager.
		tableModel.fireTableDataChanged();
	}

	@Override
	protected void initTable()
	{
		table = new DataTable(tableModel);

		pageControl = new PageControl(tableModel);

		toolBar = FirewallPortPanel.getOrCreate(table);
		try
		{
			context = new PagedList(ClientState.getInstance().getMultiListeners());
			pager = new Paginator(context, pageSize);
			// If reading the listeners or paging fails, the trace is printed and setRows is
			// skipped, so the table stays empty.
			tableModel.setRows(pager.getPage(1));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private class PortTableModel extends SortableTableModel
	{

		public PortTableModel()
		{
			super();

			columns =
				new ColumnDef[]
			{
				new ColumnDef(LocalizedMessages.getGlobalString("protocol"), 100, 2),
				new ColumnDef(LocalizedMessages.getGlobalString("port"), 250)
			};
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{

			// Rows are NetTarget objects: column 0 shows the protocol, column 1 shows the port
			// boxed as an Integer, and any other column gives null.
			NetTarget target = (NetTarget) rows.get(rowIndex);
			switch (columnIndex)
			{
				case 0 :
					return target.getProtocol();
				case 1 :
					return new Integer(target.getPort());
				default :
					return null;
			}
		}
	}

}
