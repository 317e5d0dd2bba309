/*
 * Edits the VPN server settings and applies them. refresh copies values from ConfigProperties into
 * the fields, and the Apply button runs onOk. onOk writes them back, updates the local PeerInfo,
 * starts or stops the DNS server manager, switches the Compressor, and asks to restart the VPN
 * when the address, netmask or listener list changed. The listener list is captured from
 * ClientState as a string in refresh and saved on Apply. The port table below the fields is the
 * shared PortMappingPanel.
 */
package app.firewall;

import app.i18n.LocalizedMessages;

import com.elviro.common.ExtendedProperties;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.common.ui.RangeDocument;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.DnsServerManager;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.gui.MainFrame;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import app.net2.NetTarget;
import app.ui.address.IpAddressPanel;
import util.compress.Compressor;

public class VpnServerSettingsPanel extends OkCancelPanel
{

	private IpAddressPanel localAddressField = new IpAddressPanel();

	private IpAddressPanel networkMaskField = new IpAddressPanel();

	private IpAddressPanel bridgeAddressField = new IpAddressPanel();

	private IpAddressPanel vdnsAddressField = new IpAddressPanel();
	
	private JCheckBox vdnsCheckBox = new JCheckBox();
	
	private JCheckBox registerAccountCheckBox = new JCheckBox();

	private JCheckBox useBridgeCheckBox = new JCheckBox();

	/**
	 * Created by getCompressionComboBox during buildLayout; onOk reads this field directly, so it
	 * depends on the layout having been built.
	 */
	private JComboBox compressionComboBox = null;

	private JTextField flowControlField = new JTextField();

	/**
	 * Listener targets as text, taken from ClientState in refresh and written to "multiListener"
	 * on Apply. A difference from the stored value triggers the restart prompt.
	 */
	private String multiListenerSetting = "";

	private static VpnServerSettingsPanel instance = null;

	public static VpnServerSettingsPanel getInstance()
	{
		if (instance == null)
		{
			instance = new VpnServerSettingsPanel();
		}
		return instance;
	}

	private VpnServerSettingsPanel()
	{
		// Layout must come before refresh, because refresh fills in the fields and sets their
		// enabled state. Cancel is hidden and OK becomes an Apply button.
		buildLayout();
		cancelButton.setVisible(false);

		okButton.setText(LocalizedMessages.getGlobalString("apply"));
		refresh();
	}

	@Override
	public void buildLayout()
	{
		position = BorderLayout.NORTH;
		super.buildLayout();

		// Each row puts its label at gridx 0 and its control at gridx 1, then resets gridx and
		// moves to the next gridy.
		constraints.fill = GridBagConstraints.BOTH;
		panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "vpnServerIPAddress")), constraints);
		constraints.gridx++;
		panel.add(localAddressField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "vpnNetmask")), constraints);
		constraints.gridx++;
		panel.add(networkMaskField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		panel.add(new JLabel(LocalizedMessages.getGlobalString("compression")), constraints);
		constraints.gridx++;
		panel.add(getCompressionComboBox(), constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "useBridge")), constraints);
		constraints.gridx++;
		panel.add(useBridgeCheckBox, constraints);
		// Enables the bridge field only while the box is checked. Swing fires this only when the
		// state changes, so refresh also sets the enabled state directly.
		useBridgeCheckBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent event)
			{
				if (((JCheckBox) event.getSource()).isSelected())
				{
					bridgeAddressField.setEnabled(true);
				}
				else
				{
					bridgeAddressField.setEnabled(false);
				}
			}
		});
		constraints.gridx = 0;
		constraints.gridy++;

		panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "bridgeIP")), constraints);
		constraints.gridx++;
		panel.add(bridgeAddressField, constraints);

		//vdns here
		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "useVDNS")), constraints);
		constraints.gridx++;
		panel.add(vdnsCheckBox, constraints);
		vdnsCheckBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent event)
			{
				if (((JCheckBox) event.getSource()).isSelected())
				{
					vdnsAddressField.setEnabled(true);
				}
				else
				{
					vdnsAddressField.setEnabled(false);
				}
			}
		});
		constraints.gridx = 0;
		constraints.gridy++;

		panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "vdnsIP")), constraints);
		constraints.gridx++;
		panel.add(vdnsAddressField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(
			new JLabel(LocalizedMessages.getBundleString("vpn", "allowRegisterAccountFromNetwork")),
			constraints);
		constraints.gridx++;
		panel.add(registerAccountCheckBox, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(new JLabel(LocalizedMessages.getBundleString("vpn", "flowControl")), constraints);
		constraints.gridx++;
		panel.add(flowControlField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		// gridwidth 2 is never reset, so the separator label and the port table below it both span
		// the label and control columns.
		constraints.gridwidth = 2;
		panel.add(
			new JLabel(
				"-------------------"
					+ LocalizedMessages.getBundleString("vpn", "aboutMultiListenerPortSetting")
					+ "------------------------------"),
			constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		// Gives the embedded port table all spare vertical space.
		constraints.weighty = 1.0f;
		panel.add(PortMappingPanel.getInstance(), constraints);

		// Flow control input goes through a RangeDocument built with 0 and 1000000; onOk still
		// treats an empty field as 0.
		RangeDocument rangeDocument = new RangeDocument(false, 0L, 1000000L);
		flowControlField.setDocument(rangeDocument);

	}

	@Override
	public void refresh()
	{
		try
		{

			// A missing key falls back to the default shown. For example, with no
			// localVirtualAddress stored, the field shows 192.168.240.1.
			ExtendedProperties props =
				new ExtendedProperties(ConfigProperties.getProperties());
			localAddressField.setAddress(props.getProperty("localVirtualAddress", "192.168.240.1"));
			networkMaskField.setAddress(props.getProperty("virtualNetworkMask", "255.255.255.0"));
			flowControlField.setText(props.getProperty("globalFlowControl", "0"));
			registerAccountCheckBox.setSelected(
				props.getBoolean("allowRegisterNewAccountFromNetwork", "false"));

			useBridgeCheckBox.setSelected(props.getBoolean("useBridge", "false"));

			vdnsCheckBox.setSelected(props.getBoolean("enableVDNS", "false"));
			
			if (useBridgeCheckBox.isSelected() == true)
			{
				bridgeAddressField.setEnabled(true);
				// With the bridge on, the local peer is marked dynamic and its secret key is set
				// to the stored bridge address. With it off, only the dynamic flag is cleared.
				PeerInfo.getLocalInfo().setDynamic(true);
				PeerInfo.getLocalInfo().setSecretKey(props.getProperty("bridgeAddress",  "192.168.240.1"));
			}
			else
			{
				bridgeAddressField.setEnabled(false);
				PeerInfo.getLocalInfo().setDynamic(false);
			}
			
			
			if (vdnsCheckBox.isSelected() == true)
			{
				vdnsAddressField.setEnabled(true);
			}
			else
			{
				vdnsAddressField.setEnabled(false);
			}
			
			// The bridge address is always shown, even when the field is disabled.
			bridgeAddressField.setAddress(props.getProperty("bridgeAddress", "192.168.240.1"));
			
			String virtualDnsAddress = props.getProperty("vdnsAddress", "127.0.0.1");
			if (virtualDnsAddress.equals("none") == true)
			{
				vdnsAddressField.setAddress("127.0.0.1");
			}
			else
			{
				vdnsAddressField.setAddress(virtualDnsAddress);
			}

			// Snapshot of the current listeners, compared with the stored "multiListener" in onOk.
			multiListenerSetting = NetTarget.formatTargets(ClientState.getInstance().getMultiListeners());
		}
		catch (Exception e)
		{
			// On any exception the fields may be only partly updated; the error is only logged.
			LOG.error(e, e);
		}
	}

	public JComboBox getCompressionComboBox()
	{
		if (compressionComboBox == null)
		{
			compressionComboBox = new JComboBox();

			compressionComboBox.addItem(LocalizedMessages.getGlobalString("auto"));

			compressionComboBox.addItem(
				LocalizedMessages.getBundleString("vpn", "noCompression"));

			// Index 0 is auto and 1 is no compression. A stored value other than -1, 0 or 1 makes
			// setSelectedIndex throw IllegalArgumentException.
			int compressionIndex = ConfigProperties.getInt("compressData", 0);
			compressionComboBox.setSelectedIndex(compressionIndex);
		}
		return compressionComboBox;
	}

	@Override
	protected void onOk()
	{
		String localAddress = localAddressField.getAddressText().trim();
		String networkMask = networkMaskField.getAddressText().trim();
		String bridgeAddress = bridgeAddressField.getAddressText().trim();
		String flowControl = flowControlField.getText().trim();
		// Defaulting an empty field to "0" gives both the stored value and the parseInt call below
		// a number.
		if (flowControl.length() == 0)
		{
			flowControl = "0";
		}
		
		String vdnsAddress = vdnsAddressField.getAddressText();

		// Copy taken before any setString call, so the restart checks below compare against the
		// values from before Apply.
		Properties properties = (Properties) ConfigProperties.getProperties().clone();

		ConfigProperties.setString("localVirtualAddress", localAddress);

		ConfigProperties.setString("virtualNetworkMask", networkMask);

		ConfigProperties.setString("globalFlowControl", flowControl);

		ConfigProperties.setString("multiListener", multiListenerSetting);

		if (registerAccountCheckBox.isSelected() == true)
		{
			ConfigProperties.setString("allowRegisterNewAccountFromNetwork", "true");
		}
		else
		{
			ConfigProperties.setString("allowRegisterNewAccountFromNetwork", "false");
		}

		// The local peer record is updated together with the configuration, and the same typed
		// values are used for both.
		PeerInfo localInfo = PeerInfo.getLocalInfo();
		if (useBridgeCheckBox.isSelected() == true)
		{
			ConfigProperties.setString("useBridge", "true");
			localInfo.setDynamic(true);
		}
		else
		{
			ConfigProperties.setString("useBridge", "false");
			localInfo.setDynamic(false);
		}
		
		// use vdns
		if (vdnsCheckBox.isSelected() == true)
		{
			// With VDNS on, the address becomes the peer's local address and the DNS manager
			// starts. With it off, the address is still saved, the peer gets "none" and the
			// manager stops.
			ConfigProperties.setString("enableVDNS", "true");
			ConfigProperties.setString("vdnsAddress", vdnsAddress);
			localInfo.setLocalAddress(vdnsAddress);
			DnsServerManager.getInstance().start();
		}
		else
		{
			ConfigProperties.setString("enableVDNS", "false");
			ConfigProperties.setString("vdnsAddress", vdnsAddress);
			localInfo.setLocalAddress("none");
			DnsServerManager.getInstance().stop();
		}
		ConfigProperties.setString("bridgeAddress", bridgeAddress);

		// The combo index is stored as text. Index 1 turns the Compressor off, and any other index
		// turns it on.
		ConfigProperties.setString("compressData", "" + compressionComboBox.getSelectedIndex());
		if (compressionComboBox.getSelectedIndex() == 1)
		{
			Compressor.setEnabled(false);
		}
		else
		{
			Compressor.setEnabled(true);
		}

		boolean needRestartServer = false;

		// if one of these values are changed, we've got to restart the VPN
		localInfo.setHostname(localAddress);
		if (!properties.getProperty("localVirtualAddress", "192.168.240.1").equals(localAddress))
		{
			needRestartServer = true;
		}

		localInfo.setNetmask(networkMask);
		if (!properties.getProperty("virtualNetworkMask", "255.255.255.0").equals(networkMask))
		{
			needRestartServer = true;
		}

		localInfo.setSecretKey(bridgeAddress);

		// The flow control text becomes the peer status, so "200" gives status 200.
		localInfo.setStatus(Integer.parseInt(flowControl));

		localInfo.setActive(registerAccountCheckBox.isSelected());

		// A changed listener list also needs a restart, same as address or mask. A config without
		// multiListener counts as changed.
		if (!multiListenerSetting.equals(properties.getProperty("multiListener")))
		{
			needRestartServer = true;
		}

		// The VPN restarts only if a watched value changed and the user clicks OK. On cancel the
		// new settings stay saved, but the running server is not restarted.
		if (needRestartServer == true
			&& JOptionPane.showConfirmDialog(
				MainFrame.instance,
				LocalizedMessages.getBundleString("vpn", "restartVPN"),
				LocalizedMessages.getGlobalString("confirm"),
				JOptionPane.OK_CANCEL_OPTION)
				== JOptionPane.OK_OPTION)
		{
			LOG.warn("Restart VPN Server(Modify Server setting cause it )");
			// Shutdown runs before start2 so the server comes back up with the settings just
			// written.
			VpnManager.getInstance().shutdown();
			VpnManager.getInstance().start2();
		}
	}

	public String getMultiListenerSetting()
	{
		return multiListenerSetting;
	}

	/**
	 * Replaces the text saved on the next Apply, until refresh reads it from ClientState again.
	 */
	public void setMultiListenerSetting(String multiListenerSetting)
	{
		this.multiListenerSetting = multiListenerSetting;
	}
}
