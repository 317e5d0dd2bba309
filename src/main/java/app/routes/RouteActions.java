/*
 * Relays the client route table's add, modify and delete actions. Add and modify open a modal
 * dialog around a private edit panel: it adds a new route to both the table model and the route
 * vector held by ClientState, or edits the selected entry. Delete removes entries from both
 * directly. After a change, the remaining table rows are formatted into one route string and
 * handed to RoutingSettingsPanel, which keeps it until its own apply step stores it in the
 * configuration.
 */
package app.routes;

import app.gui.table.AbstractToolBar;
import app.gui.table.SortableTableModel;
import app.i18n.LocalizedMessages;
import app.ui.address.IpAddressPanel;

import com.elviro.common.ThreadUtils;
import com.elviro.common.ui.BasePanel;
import com.elviro.common.ui.ClosableDialog;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.common.ui.RangeDocument;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.gui.MainFrame;

import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import route.RouteEntry;

public class RouteActions
extends AbstractToolBar{
	public RouteActions(JTable table) {
		super(table);
	}

	@Override
	public void onAdd() {
		// buildLayout must run before the panel goes into the dialog, since it places the fields
		// and sets the metric field's document and its default of 20.
		BasePanel panel = new RouteEditPanel(tableModel);
		panel.buildLayout();
		JDialog dlg = new ClosableDialog(panel);
		dlg.setSize(300,258);
		// Modal, so setVisible blocks until the dialog is closed; the panel's onOk does the actual
		// insertion.
		dlg.setModal(true);
		dlg.setVisible(true);
	}

	@Override
	public void onModify() {
		int[] rows = table.getSelectedRows();
		// Nothing happens without a selection, and only the first selected row is edited.
		if( rows.length <=0 ) return;
		RouteEntry route = (RouteEntry )tableModel.getRow(rows[0]);
		RouteEditPanel panel = new RouteEditPanel(tableModel);
        panel.buildLayout();
        // Order matters: refresh copies the route into the fields, so it must follow both
        // buildLayout, which sets the metric to 20, and setEditingRoute. Edit mode then makes onOk
        // update this same RouteEntry instead of adding a new one.
        panel.setEditingRoute(route);
        panel.refresh();
        panel.setEditMode(true);
        JDialog dlg = new ClosableDialog(panel);
        dlg.setSize(300,258);
        dlg.setModal(true);
        dlg.setVisible(true);
	}

	@Override
	public void onDelete() {
		int[] rows = table.getSelectedRows();
		if( rows.length <=0 ) return;
		// getSelectedRows returns ascending indexes, so both loops walk from last to first. All
		// routes are read before any row is removed, because removeRow shifts later indexes; for
		// selection {1, 3}, row 3 is removed before row 1, so row 1 still names the right entry.
		for( int i = rows.length; i > 0; i-- ) {
			RouteEntry route = (RouteEntry)tableModel.getRow(rows[i-1]);
			// removeElement drops the first element equal to the route from the shared vector; a
			// route not found there is skipped.
			ClientState.getInstance().getClientRoutes().removeElement(route);
		}
		for( int i = rows.length; i > 0; i-- ) {
			tableModel.removeRow(rows[i-1]);
	    }
        // The string is built from the rows left in the model. RoutingSettingsPanel only stores
        // it, and the configuration changes when that panel's onOk runs.
        String clientRoute=RouteEntry.formatRoutes(tableModel.getRows());
    	RoutingSettingsPanel.getInstance().setClientRoute(clientRoute);
        tableModel.fireTableDataChanged();
	}
	

	/**
	 * Form for one route: network, netmask, gateway and metric. In add mode onOk builds a new
	 * RouteEntry; in edit mode it writes the field values into editingRoute.
	 */
	private class RouteEditPanel extends OkCancelPanel {

		private SortableTableModel routeTableModel =null;
		private JTextField metricField = new JTextField();
		private IpAddressPanel  netmaskField = new IpAddressPanel();
		private IpAddressPanel  networkField = new IpAddressPanel();
		private IpAddressPanel  gatewayField = new IpAddressPanel();
		private boolean    editMode = false;
		private  RouteEntry  editingRoute = null;

		public RouteEditPanel(SortableTableModel model) {
			this.routeTableModel = model;
			 networkField.setAddress("192.168.240.0");
			 netmaskField.setAddress(ConfigProperties.getStringOrDefault("virtualNetworkMask", "255.255.255.0"));

				String gateway = null;
				if( ConfigProperties.getBoolean("useBridge",false) ) {
					gateway = ConfigProperties.getStringOrDefault("bridgeAddress","192.168.240.1");
				}
				else {
					gateway = ConfigProperties.getStringOrDefault("localVirtualAddress","192.168.240.1");
				}
				gatewayField.setAddress(gateway);
		}

		@Override
		public void buildLayout() {
			super.buildLayout();
			 // Each row puts a label at gridx 0 and its field at gridx 1, then resets gridx and
			 // advances gridy.
			 panel.add(new JLabel(LocalizedMessages.getGlobalString("network")), constraints);
		     constraints.gridx++;
		     panel.add(networkField,constraints);
		     constraints.gridx = 0;
		     constraints.gridy++;
		     panel.add(new JLabel(LocalizedMessages.getGlobalString("netmask")), constraints);
		     constraints.gridx++;
		     panel.add(netmaskField,constraints);
		     constraints.gridx = 0;
		     constraints.gridy++;
		     panel.add(new JLabel(LocalizedMessages.getGlobalString("gateway")),constraints);
		     constraints.gridx++;
		     panel.add(gatewayField,constraints);
		     constraints.gridx = 0;
		     constraints.gridy++;
		         panel.add(new JLabel("Metric"),constraints);
		         constraints.gridx++;
		         panel.add(metricField,constraints);
            // The range document limits the metric to 0 through 65534. It replaces the field's
            // document, so the default text 20 is set only after it.
            RangeDocument md = new RangeDocument(false, 0L, 65534L );
            metricField.setDocument(md);
            metricField.setText("20");
		}

        @Override
        public void refresh() {
            super.refresh();
            // With no editing route, the constructor defaults are kept.
            if ( this.editingRoute != null ) {
                netmaskField.setAddress(editingRoute.getNetmask());
                networkField.setAddress(editingRoute.getNetwork());
                gatewayField.setAddress(editingRoute.getGateway());
                metricField.setText(editingRoute.getMetric()+"");
            }

        }

        @Override
        protected void onOk() {
        	String metric = metricField.getText().trim();
			// An empty metric counts as 0.
			int metricNum =Integer.parseInt(metric.equals("")?"0":metric);
			RouteEntry newRoute = null;
			if ( !editMode ) {
			    newRoute = new RouteEntry(networkField.getAddressText(),  netmaskField.getAddressText(),gatewayField.getAddressText(), metricNum);
			}
			else {
			    // Modify element
			    newRoute = this.editingRoute;
			}
			Vector clientRoutes = ClientState.getInstance().getClientRoutes();
			// Duplicates are checked only in add mode, through Vector.contains and so
			// RouteEntry.equals. A duplicate shows a warning and returns, leaving the dialog open.
			if ( !editMode && clientRoutes.contains(newRoute) ) {
			    JOptionPane.showMessageDialog(MainFrame.instance,LocalizedMessages.getBundleString("vpn","routeAlreadyExist"),
						LocalizedMessages.getGlobalString("warning"),JOptionPane.WARNING_MESSAGE);
			    return ;
			}
			if ( !networkField.getAddressText().endsWith("0") &&
			        !netmaskField.getAddressText().equals("255.255.255.255") ) {
			     JOptionPane.showMessageDialog(MainFrame.instance,
			             LocalizedMessages.getBundleString("vpn","hostNetmaskWarning"),
						LocalizedMessages.getGlobalString("warning"),JOptionPane.WARNING_MESSAGE);
			     this.netmaskField.setAddress("255.255.255.255");
			     return;
			}
			// Add mode appends to both the table model and ClientState's vector. Edit mode mutates
			// editingRoute in place and adds nothing.
			if ( !editMode ) {
			    routeTableModel.addRow(newRoute);
	            clientRoutes.addElement(newRoute);
			}
			else {
                newRoute.setNetwork(networkField.getAddressText());
                newRoute.setNetmask(netmaskField.getAddressText());
                newRoute.setGateway(gatewayField.getAddressText());
                newRoute.setMetric(metricNum);
			}
        	String clientRoute=RouteEntry.formatRoutes(routeTableModel.getRows());
        	RoutingSettingsPanel.getInstance().setClientRoute(clientRoute);
            routeTableModel.fireTableDataChanged();
        }

        @Override
        protected void onCancel() {
            super.onCancel();
            // Close the dialog
            ThreadUtils.getWindow(this).dispose();
        }

		public boolean isEditMode() {
			return editMode;
		}

		public void setEditMode(boolean editMode) {
			this.editMode = editMode;
		}

		public  RouteEntry getEditingRoute() {
			return editingRoute;
		}

		public void setEditingRoute(RouteEntry editingRoute) {
			this.editingRoute = editingRoute;
		}

	}
}
