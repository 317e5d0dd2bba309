/*
 * Panel base that adds right-aligned OK and Cancel buttons, by default on the south edge, and
 * sends their clicks to the onOk and onCancel hooks that subclasses can override.
 */
package com.elviro.common.ui;

import app.i18n.LocalizedMessages;

import com.elviro.common.ThreadUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

public class OkCancelPanel extends BasePanel {
	
	protected JPanel buttonPanel = new JPanel();
	protected JButton okButton = new JButton(LocalizedMessages.getGlobalString("ok"));
	protected JButton cancelButton = new JButton(LocalizedMessages.getGlobalString("cancel"));
	/**
	 * Border position of the button row; change it before buildLayout, which reads it when adding
	 * the row.
	 */
	protected String position = BorderLayout.SOUTH;
	protected FlowLayout buttonLayout = new FlowLayout();
	
	@Override
	public void buildLayout() {
		super.buildLayout();
		buttonLayout.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		this.add(buttonPanel,position);
	}
	
	protected void onOk() {
		
	}
	
	protected void onCancel() {
		// Hides, rather than disposes, the window that ThreadUtils finds around this panel.
		ThreadUtils.getWindow(this).setVisible(false);
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		super.actionPerformed(event);
		// Runs after the base handler and matches the inherited actionCommand against the "ok" and
		// "cancel" commands set in buildLayout.
		if(actionCommand.equals("cancel")) {
			onCancel();
		} else if (actionCommand.equals("ok")) {
			onOk();
		}
	}

}
