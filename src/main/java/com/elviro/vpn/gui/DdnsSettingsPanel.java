/*
 * Swing settings panel that turns dynamic DNS updating on or off and edits the provider, host
 * name, user name, password and update interval stored in ConfigProperties. One shared panel is
 * created on demand. The constructor lays out the grid, hides Cancel, relabels OK as apply and
 * then calls refresh to load the stored values. refresh fills both combos and the text fields and
 * links the enable box to the other controls; onOk writes everything back and then puts the shared
 * DdnsUpdater into idle state.
 */
package com.elviro.vpn.gui;

import app.i18n.LocalizedMessages;

import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.DdnsUpdater;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class DdnsSettingsPanel extends OkCancelPanel {
	private JCheckBox ddnsEnableBox = new JCheckBox();
	private JComboBox  providerCombo = new JComboBox();
	private JTextField hostnameField = new JTextField();
	private JComboBox intervalCombo = new JComboBox();
	private JTextField usernameField = new JTextField();
	private JPasswordField passwordField = new JPasswordField();
	
	private static DdnsSettingsPanel instance = null;

	/**
	 * Builds the panel on the first call and returns that same object afterwards, so its widgets
	 * keep what the user last typed until refresh reloads them.
	 */
	public static DdnsSettingsPanel getInstance() {
		if (instance==null) {
			instance = new DdnsSettingsPanel();
		}
		return instance;
	}
	
	private DdnsSettingsPanel() {
		buildLayout();
		cancelButton.setVisible(false);
		okButton.setText(LocalizedMessages.getGlobalString("apply"));
		
		refresh();
	}

	@Override
	public void buildLayout() {
		// Assigned before super.buildLayout() so the base method sees this position when it runs.
		position = BorderLayout.NORTH;
		super.buildLayout();
		
		// Each row puts a label in column 0 and its control in column 1; HORIZONTAL fill stretches
		// each control to the column width.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		
		//ddns enable
		panel.add(new JLabel(LocalizedMessages.getGlobalString("useDDNS")), constraints);
		constraints.gridx++;
		panel.add(ddnsEnableBox, constraints);	

		//provider
		constraints.gridy++;
		// Every new row moves gridy down and resets gridx to 0; without the reset the label would
		// land to the right of the previous control.
		constraints.gridx = 0;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("ddnsProvider")), constraints);
		constraints.gridx++;
		panel.add(providerCombo, constraints);
		
		//hostname
		constraints.gridy++;
		constraints.gridx = 0;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("ddnsHostname")), constraints);
		constraints.gridx++;
		panel.add(hostnameField, constraints);		

		//username
		constraints.gridy++;
		constraints.gridx = 0;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("ddnsUsername")), constraints);
		constraints.gridx++;
		panel.add(usernameField, constraints);
		
		//password
		constraints.gridy++;
		constraints.gridx = 0;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("ddnsPassword")), constraints);
		constraints.gridx++;
		panel.add(passwordField, constraints);
		
		//update interval
		constraints.gridy++;
		constraints.gridx = 0;
		panel.add(new JLabel(LocalizedMessages.getGlobalString("ddnsUpdateInterval")), constraints);
		constraints.gridx++;
		panel.add(intervalCombo, constraints);
	}
	
	@Override
	public void refresh() {
		// Items are cleared before adding so repeated refresh calls do not duplicate entries.
		// After addItem the first item is selected, and a non-editable combo ignores
		// setSelectedItem for a value not in its list, so a stored provider of any other text
		// leaves the first entry selected.
		providerCombo.removeAllItems();
		providerCombo.addItem("3322.org");
		providerCombo.addItem("dyndns.com");
		providerCombo.setSelectedItem(ConfigProperties.getStringOrDefault("ddnsProvider", "3322.org"));
		
		// Intervals are held and saved as strings. By the same rule, a stored interval of "45" is
		// not in the list and leaves "10" selected.
		intervalCombo.removeAllItems();
		intervalCombo.addItem("10");intervalCombo.addItem("15");
		intervalCombo.addItem("20");
		intervalCombo.addItem("30");intervalCombo.addItem("60");
		intervalCombo.addItem("70");intervalCombo.addItem("80");
		intervalCombo.addItem("90");intervalCombo.addItem("180");intervalCombo.addItem("240");
		intervalCombo.setSelectedItem(ConfigProperties.getStringOrDefault("ddnsUpdateInterval", "10"));

		//ddns enable
		if (ConfigProperties.getBoolean("ddnsEnable", false)){
			ddnsEnableBox.setSelected(true);
			setFieldsEnabled(true);
		}else {
			ddnsEnableBox.setSelected(false);
			setFieldsEnabled(false);
		}
		// Empty defaults make a missing key show as a blank field.
		hostnameField.setText(ConfigProperties.getStringOrDefault("ddnsHostname", ""));
		usernameField.setText(ConfigProperties.getStringOrDefault("ddnsUsername", ""));
		// The password uses the encrypted accessors and the lowercase key ddnspassword, the same
		// key onOk writes.
		passwordField.setText(ConfigProperties.getEncryptedString("ddnspassword", ""));	
		ConfigProperties.setEncryptedString("ddnspassword", passwordField.getText());
		
		// Enables the five controls while the box is checked and disables them when it is cleared,
		// reacting to both selection and deselection.
		ddnsEnableBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				JCheckBox cb = (JCheckBox)e.getSource();
				setFieldsEnabled(cb.isSelected());
			}
		});				
	}

	/**
	 * The enable box itself is not touched, so the user can always switch the fields back on.
	 */
	private void setFieldsEnabled(boolean enable) {
		if (enable) {
			providerCombo.setEnabled(true);
			hostnameField.setEnabled(true);
			intervalCombo.setEnabled(true);
			usernameField.setEnabled(true);
			passwordField.setEnabled(true);
		}else {
			providerCombo.setEnabled(false);
			hostnameField.setEnabled(false);
			intervalCombo.setEnabled(false);
			usernameField.setEnabled(false);
			passwordField.setEnabled(false);			
		}
	}

	
	@Override
	protected void onOk() {
		// Concatenating with "" turns the selection into text; with nothing selected it stores the
		// string "null".
		ConfigProperties.setString("ddnsProvider", providerCombo.getSelectedItem()+"");
		ConfigProperties.setString("ddnsUpdateInterval", intervalCombo.getSelectedItem()+"");
		
		// Saved as the text true or false, which refresh reads back through getBoolean.
		if (ddnsEnableBox.isSelected())
			ConfigProperties.setString("ddnsEnable", "true");
		else
			ConfigProperties.setString("ddnsEnable", "false");
			
		// Host name, user name and password are trimmed, so leading or trailing spaces are never
		// stored.
		ConfigProperties.setString("ddnsHostname", hostnameField.getText().trim());
		ConfigProperties.setString("ddnsUsername", usernameField.getText().trim());
		ConfigProperties.setEncryptedString("ddnspassword", passwordField.getText().trim());

		// Runs only after every setting has been written, so the updater's state change follows
		// the new values.
		DdnsUpdater.getInstance().setIdle(true);
	}
}
