/*
 * Toolbar panel with refresh, add, delete and modify buttons that sends each button press, and
 * each double-click on the table, to a handler, then tells the shared table model its data
 * changed. Subclasses supply add and modify, while delete removes the selected rows from storage
 * through DataAccess and then from the model.
 */
package app.gui.table;

import app.i18n.LocalizedMessages;
import app.logging.LogConfig;
import app.persistence.DataAccess;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.apache.log4j.Logger;

public abstract class AbstractToolBar extends JPanel implements ActionListener {
	protected JTable table = null;
	protected SortableTableModel tableModel;

	protected JButton refreshButton = new JButton(
			LocalizedMessages.getGlobalString("refresh"));
	protected JButton addButton = new JButton(LocalizedMessages
			.getGlobalString("add"));
	protected JButton deleteButton = new JButton(LocalizedMessages
			.getGlobalString("delete"));
	protected JButton modifyButton = new JButton(LocalizedMessages
			.getGlobalString("modify"));
	protected String actionCommand = "";
	private static Logger logger = LogConfig
			.getLogger(AbstractToolBar.class);

	/**
	 * The table's model must be a SortableTableModel, or the cast throws ClassCastException.
	 */
	public AbstractToolBar(JTable table) {
		this.table = table;
		this.tableModel = (SortableTableModel) table.getModel();
		tableModel = (SortableTableModel) table.getModel();
		initButtons();
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				handleMouseClick(me);
			}
		});
	}

	public void initButtons() {

		FlowLayout flt1 = new FlowLayout(FlowLayout.RIGHT, 5, 5);
		this.setLayout(flt1);

		refreshButton.addActionListener(this);
		refreshButton.setActionCommand("refresh");

		addButton.addActionListener(this);
		addButton.setActionCommand("add");

		deleteButton.addActionListener(this);
		deleteButton.setActionCommand("delete");

		modifyButton.addActionListener(this);
		modifyButton.setActionCommand("modify");

		this.add(refreshButton);
		this.add(addButton);
		this.add(deleteButton);
		this.add(modifyButton);
	}

	/**
	 * A double click opens modify; any exception from the subclass handler is printed and
	 * swallowed.
	 */
	void handleMouseClick(MouseEvent me) {
		try {
			if (me.getClickCount() == 2) {
				this.onModify();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public abstract void onAdd();


	public abstract void onModify();

	public void onDelete() {
		try {
			int[] selectedRowObjects = table.getSelectedRows();
			if (selectedRowObjects.length <= 0)
				return;
			// Every selected row is deleted from storage before any is taken out of the model, so
			// the indices from getSelectedRows still point at the right rows.
			for (int i = 0; i < selectedRowObjects.length; i++) {
				DataAccess.delete(tableModel.getRow(selectedRowObjects[i]));
			}
			// Removes from the highest index down, because getSelectedRows is ascending and
			// removing a lower row first would shift the later ones; with rows 2 and 5 selected,
			// row 5 goes first.
			for (int i = selectedRowObjects.length; i > 0; i--) {
				tableModel.removeRow(selectedRowObjects[i - 1]);
			}

		} catch (Exception e) {

			logger.error(e,e);
		}

	}

	public void onRefresh() {
		if (logger.isDebugEnabled())
			logger.debug("do refresh");
	}

	public void actionPerformed(ActionEvent e) {
		actionCommand = e.getActionCommand();
		if (actionCommand.equals("add")) {
			onAdd();
		} else if (actionCommand.equals("delete")) {
			onDelete();
		} else if (actionCommand.equals("modify")) {
			onModify();
		} else if (actionCommand.equals("refresh")) {
			onRefresh();
		}
		// Runs after every command, even an unknown one, so all model listeners redraw.
		tableModel.fireTableDataChanged();
	}

}
