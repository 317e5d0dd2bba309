/*
 * Toolbar for the table of VPN listener ports, kept as one shared instance created by the first
 * getOrCreate call. Add opens a modal dialog whose OK checks the port, rejects a target already in
 * ClientState's multi-listener vector, then adds it to both the table and that vector. Delete
 * removes the selected targets from the vector, the Windows firewall and the table. Both add and
 * delete then rewrite the server's multi-listener setting from all table rows. On Windows, refresh
 * and add also offer to open firewall ports.
 */
package app.firewall;

import app.gui.table.AbstractToolBar;
import app.gui.table.SortableTableModel;
import app.i18n.LocalizedMessages;
import app.net2.FirewallRules;
import app.net2.NetTarget;

import com.elviro.common.PlatformUtils;
import com.elviro.common.ThreadUtils;
import com.elviro.common.ui.ClosableDialog;
import com.elviro.common.ui.BasePanel;
import com.elviro.common.ui.RangeDocument;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.gui.MainFrame;

import java.awt.Window;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class FirewallPortPanel extends AbstractToolBar
{
	public static FirewallPortPanel getInstance()
	{
		// Returns null until getOrCreate has run.
		return instance;
	}
	
	/**
	 * Only the first call's table is used; later calls ignore their argument and return the
	 * existing instance.
	 */
	public static FirewallPortPanel getOrCreate(JTable table)
	{
		if (instance == null)
			instance = new FirewallPortPanel(table);
		
		return instance;
	}
	
	private static FirewallPortPanel instance = null;
	
	private FirewallPortPanel(JTable table)
	{
		super(table);
		
		// Modify is hidden to match the empty onModify.
		modifyButton.setVisible(false);
		
		// On Windows the refresh label gains a suffix because onRefresh also offers to open
		// firewall ports.
		if (PlatformUtils.isWindows())
			refreshButton.setText(refreshButton.getText() + "/" + LocalizedMessages.getBundleString("vpn", "checkPortsOnWindowsFirewall"));
	}

	@Override
	public void onModify()
	{
	}
	
	@Override
	public void onAdd()
	{
		BasePanel basePanel = new AddPortPanel(tableModel);
		basePanel.buildLayout();
		JDialog dialog = new ClosableDialog(basePanel);
        dialog.pack();
		// A modal dialog makes setVisible block until the dialog is closed.
		dialog.setModal(true);
		dialog.setVisible(true);
	}
	
	@Override
	public void onRefresh()
	{
		super.onRefresh();
		
		openFirewallPorts();
	}
	
	@Override
	public void onDelete()
	{
		int[] toBeDeletes = table.getSelectedRows();
		// With nothing selected, the listener setting is left unchanged.
		if(toBeDeletes.length <= 0) return;
		
		//remove from multiListeners first, because of index changing after removeRow
		for(int i = toBeDeletes.length; i > 0; i--)
		{
			NetTarget target = (NetTarget) tableModel.getRow(toBeDeletes[i-1]);
			Vector multiListeners = ClientState.getInstance().getMultiListeners();
			// Removal from the vector depends on NetTarget equality with the stored element.
			multiListeners.removeElement(target);
			
			if (PlatformUtils.isWindows())
			{
				// Any protocol starting with "UDP", including "UDP(AES)", maps to UDP; every other
				// protocol maps to TCP.
				if (target.getProtocol().startsWith("UDP"))
					FirewallRules.removePortOpening(target.getPort(), "UDP", "");
				else
					FirewallRules.removePortOpening(target.getPort(), "TCP", "");
			}
		}
		
		// JTable returns selected rows in ascending order, so deleting from the highest index
		// keeps the lower indices valid. With rows {1, 3}, row 3 goes first; removing row 1 first
		// would shift the old row 3 to index 2.
		for(int i = toBeDeletes.length; i > 0; i--)
		{
			tableModel.removeRow(toBeDeletes[i-1]);
		}
		
		for(int i = toBeDeletes.length; i > 0; i--)
		{
		}
		
		// The setting is rebuilt from every remaining row, so the table decides what is saved.
		String listenerArray = NetTarget.formatTargets(tableModel.getRows());
		VpnServerSettingsPanel.getInstance().setMultiListenerSetting(listenerArray);
		
		tableModel.fireTableDataChanged();
	}

	private class AddPortPanel extends OkCancelPanel
	{
		private SortableTableModel tableModel;
		private JTextField portField = new JTextField();
		private JComboBox ipTypeBox = new JComboBox();

		public AddPortPanel(SortableTableModel tableModel)
		{
			this.tableModel = tableModel;
			
			// "UDP(AES)" is offered only when the system property enableAES equals "true",
			// ignoring case.
			ipTypeBox.removeAllItems();
			ipTypeBox.addItem("UDP");
			if (System.getProperty("enableAES", "false").equalsIgnoreCase("true"))
				ipTypeBox.addItem("UDP(AES)");
			ipTypeBox.addItem("TCP");
			ipTypeBox.addItem("TCP(SSL/TLS)");
		}
		
		@Override
		public void buildLayout()
		{
			super.buildLayout();
			
			panel.add(new JLabel(LocalizedMessages.getGlobalString("protocol")), constraints);
			constraints.gridx++;
			panel.add(ipTypeBox, constraints);

			constraints.gridx = 0;
			constraints.gridy++;
			panel.add(new JLabel(LocalizedMessages.getGlobalString("port")), constraints);
			constraints.gridx++;
			panel.add(portField, constraints);
			
			RangeDocument doc = new RangeDocument(false, 1L, 65534L);
			// The text is set after the document is replaced, because setDocument discards the
			// field's earlier contents.
			portField.setDocument(doc);
			portField.setText("25000");
		}
		
		@Override
		protected void onOk()
		{
			int port;
			try
			{
				port = Integer.parseInt(portField.getText());
			}
			catch (NumberFormatException e)
			{
				// Empty or unparsable text leaves the dialog open without a message.
				return;
			}
			
			// The host is null and the protocol is the combo item's text, so the duplicate check
			// compares port and protocol through NetTarget equality.
			NetTarget target = new NetTarget(null, port, ipTypeBox.getSelectedItem() + "");
			Vector multiListeners = ClientState.getInstance().getMultiListeners();
			if (multiListeners.contains(target))
			{
				JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getBundleString("vpn", "listenerAlreadyExist"), LocalizedMessages.getGlobalString("warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			// The target is stored before the firewall prompt, so declining the prompt still keeps
			// the listener.
			tableModel.addRow(target);
			multiListeners.addElement(target);

			// add to OS firewall
			if (PlatformUtils.isWindows())
			{
				// A return value of 0 is OK_OPTION.
				if (JOptionPane.showConfirmDialog(null, LocalizedMessages.getBundleString("vpn", "openPortOnWindowsFirewall"), LocalizedMessages.getGlobalString("confirm"), JOptionPane.OK_CANCEL_OPTION) == 0)
				{
					if (target.getProtocol().startsWith("UDP"))
						FirewallRules.addPortOpening(target.getPort(), "UDP", LocalizedMessages.getBundleString("about", "productName") + " Port", "");
					else
						FirewallRules.addPortOpening(target.getPort(), "TCP", LocalizedMessages.getBundleString("about", "productName") + " Port", "");
				}
			}

			String listenerArray = NetTarget.formatTargets(tableModel.getRows());
			VpnServerSettingsPanel.getInstance().setMultiListenerSetting(listenerArray);
			
			tableModel.fireTableDataChanged();
		}

		@Override
		protected void onCancel()
		{
			super.onCancel();

			Window window = ThreadUtils.getWindow(AddPortPanel.this);
			// Closes whichever window holds this panel, here the ClosableDialog from onAdd.
			window.dispose();
		}
	}

	public void openFirewallPorts()
	{
		if (PlatformUtils.isWindows())
		{
			// One confirmation covers every listener in the vector.
			if (javax.swing.JOptionPane.showConfirmDialog(null, LocalizedMessages.getBundleString("vpn", "openPortOnWindowsFirewall"), LocalizedMessages.getGlobalString("confirm"), JOptionPane.OK_CANCEL_OPTION) == 0)
			{
				Vector multiListeners = ClientState.getInstance().getMultiListeners();
				// The count is read once before the loop, so the loop visits only the listeners
				// present when it starts.
				for(int i = 0, count = multiListeners.size(); i < count; i++)
				{
					NetTarget target = (NetTarget) multiListeners.elementAt(i);
					
					if (target.getProtocol().startsWith("UDP"))
						FirewallRules.addPortOpening(target.getPort(), "UDP", LocalizedMessages.getBundleString("about", "productName") + " Port", "");
					else
						FirewallRules.addPortOpening(target.getPort(), "TCP", LocalizedMessages.getBundleString("about", "productName") + " Port", "");
				}
			}
		}
	}
}
