/*
 * Base for panels that lay out their controls in an inner GridBagLayout panel centred inside a
 * BorderLayout. The constructor only creates the layout objects; buildLayout wires them together
 * and resets the shared constraints to cell 0,0, so subclasses call it before adding controls to
 * panel with constraints. actionPerformed just records the last command for subclasses to read.
 */
package com.elviro.common.ui;

import app.logging.LogConfig;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Base panel.
 */
public class BasePanel extends JPanel implements ActionListener, Buildable {

	/**
	 * Log.
	 */
	protected Logger LOG = LogConfig.getLogger(BasePanel.class);

	/**
	 * Panel.
	 */
	protected JPanel panel;

	/**
	 * Constraints.
	 */
	protected GridBagConstraints constraints ;

	/**
	 * Layout.
	 */
	protected GridBagLayout layout;

	/**
	 * Border layout.
	 */
	protected BorderLayout borderLayout;

	/**
	 * Action.
	 */
	protected String actionCommand;

	/**
	 * Insets.
	 */
	protected Insets insets;

	/**
	 * Constructor.
	 */
	public BasePanel() {
		panel = new JPanel();
		constraints = new GridBagConstraints();
		layout = new GridBagLayout();
		borderLayout = new BorderLayout();
		actionCommand = "";
		// Three pixels above and below, ten left and right; buildLayout hands this same object to
		// constraints.
		insets = new Insets(3, 10, 3, 10);
	}

	/**
	 * Refresh.
	 */
	public void refresh() {

	}

	/**
	 * Perform action.
	 *
	 * @param ae - action .
	 */
	public void actionPerformed(ActionEvent ae) {
		actionCommand = ae.getActionCommand();
	}

	/**
	 * Build layout.
	 */
	public void buildLayout() {
		setLayout(borderLayout);
		add(panel, BorderLayout.CENTER);
		panel.setLayout(layout);
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridheight = 1;
		constraints.gridwidth =1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = insets;
		constraints.ipadx = 0;
		constraints.ipady = 0;
		// All extra width goes to the columns, while rows keep their preferred height.
		constraints.weightx = 1.0;
		constraints.weighty = 0;
	}

}
