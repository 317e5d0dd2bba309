/*
 * Singleton panel that shows the client routes held by ClientState as a paged, four-column table
 * with the RouteActions tool bar. initTable wraps the route vector in a paged list and loads page
 * 1 into the model. refresh only tells the table to redraw from the model's current rows.
 */
package app.routes;

import app.gui.table.AbstractTablePanel;
import app.gui.table.ColumnDef;
import app.gui.table.DataTable;
import app.gui.table.PageControl;
import app.gui.table.PagedList;
import app.gui.table.SortableTableModel;
import app.i18n.LocalizedMessages;
import app.paging.Paginator;

import com.elviro.vpn.common.ClientState;

import java.awt.Dimension;

import route.RouteEntry;

public class RouteTablePanel extends AbstractTablePanel{
	private RouteTablePanel() {
        // The model is assigned first: initTable passes tableModel to the table, page control and
        // tool bar, so it must not be null by then.
        tableModel = new RouteTableData();
        buildLayout();
        setPreferredSize(new Dimension(640,480));
	}
	private static RouteTablePanel instance = null;
	
	public static RouteTablePanel getInstance() {
		if( instance == null ) {
			instance = new RouteTablePanel();
		}
		return instance;
	}
	public void refresh() {
        // This is only a change notification. Rows are not reloaded from ClientState, so the table
        // shows whatever list the model already holds.
        tableModel.fireTableDataChanged();
	}
    private class RouteTableData extends SortableTableModel {
	        public RouteTableData() {
	            columns =
	                    new ColumnDef[] {
	                    new ColumnDef(LocalizedMessages.getGlobalString( "network"),100,2),
	                    new ColumnDef(LocalizedMessages.getGlobalString( "netmask"),100),
	                    new ColumnDef(LocalizedMessages.getGlobalString( "gateway"),100),
	                    new ColumnDef("Metric" ,100)
	              };
	        }

	        @Override
	        public Object getValueAt(int row, int column) {
	            RouteEntry route = (RouteEntry) rows.get(row);
	            // Columns follow the ColumnDef order. The metric is boxed as an Integer, and any
	            // other index yields null.
	            switch (column) {
	                case 0:
	                    return route.getNetwork();
	                case 1:
	                    return route.getNetmask();
	                case 2:
	                    return route.getGateway();
	                case 3:
                        return new Integer(route.getMetric());
	                default:
	                    return null;
	            }
	        }

	    }

	@Override
	protected void initTable() {
        table       = new DataTable(tableModel);
        pageControl = new PageControl(tableModel);
        toolBar     = new RouteActions(table);
        try {
            context = new PagedList(ClientState.getInstance().getClientRoutes());
            pager   = new Paginator(context, pageSize);
            // Only page 1 is loaded here. If building the paged list or pager throws, the stack
            // trace is printed and the model keeps whatever rows it had.
            tableModel.setRows(pager.getPage(1));
        }
        catch (Exception ex) {
             ex.printStackTrace();
        }
	}
}
