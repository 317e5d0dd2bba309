/*
 * Shows user accounts in a paged, sortable table and redraws it when certain server events arrive.
 * The first getInstance call creates one shared panel. Its constructor installs UserTableModel,
 * builds the layout and registers the panel with EventDispatcher. initTable loads page one of a
 * query over all users, highest uid first, and makes that query the model's sort listener.
 */
package useraccount;

import app.gui.table.AbstractTablePanel;
import app.gui.table.ColumnDef;
import app.gui.table.DataTable;
import app.gui.table.PageControl;
import app.gui.table.SortableTableModel;
import app.i18n.LocalizedMessages;
import app.paging.Paginator;
import app.persistence.PagedQuery;

import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.type.User;

import event.ServerEvent;
import event.ServerEventListener;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class UserListPanel extends AbstractTablePanel implements
		ServerEventListener {
	/**
	 * Created lazily by getInstance; the private constructor keeps every caller on this one panel
	 * and its single dispatcher registration.
	 */
	private static UserListPanel instance = null;

	public static UserListPanel getInstance() {
		if (instance == null) {
			instance = new UserListPanel();
		}
		return instance;
	}

	private UserListPanel() {
		tableModel = new UserTableModel();
		buildLayout();

		EventDispatcher.getInstance().addListener(this);
	}

	@Override
	protected void initTable() {
		table = new DataTable(tableModel);
		pageControl = new PageControl(tableModel);
		toolBar = new UserTableActions(table);
		try {

			context = new PagedQuery("from User user ",
					"order by  user.uid desc", null);
			pager = new Paginator(context, pageSize);

			tableModel.setRows(pager.getPage(1));
			tableModel.setNotifyListeners(true);
			// Clearing first leaves the paged query as the model's only sort listener.
			tableModel.clearSortListeners();
			tableModel.addSortListener((PagedQuery) context);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.toString(), LocalizedMessages.getGlobalString("error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private class UserTableModel extends SortableTableModel {

		public UserTableModel() {

			// Column i here, columnKeys[i] and case i in getValueAt describe the same field, so
			// all three must change together; the keys use the alias user from the query.
			columns = new ColumnDef[] {
					new ColumnDef(LocalizedMessages.getGlobalString("id"), 50),
					new ColumnDef(
							LocalizedMessages.getGlobalString("userName"), 100,
							SwingConstants.LEFT),
					new ColumnDef("IP", 130, SwingConstants.LEFT),
					new ColumnDef(
							LocalizedMessages.getGlobalString("fullName"), 130,
							SwingConstants.LEFT),
					new ColumnDef(LocalizedMessages.getGlobalString("email"),
							130, SwingConstants.LEFT),
					new ColumnDef(LocalizedMessages.getGlobalString("address"),
							130, SwingConstants.LEFT),
					new ColumnDef(LocalizedMessages.getBundleString("vpn",
							"groupID"), 130, SwingConstants.LEFT),
					new ColumnDef(LocalizedMessages.getBundleString("vpn",
							"ipType"), 130, SwingConstants.LEFT),
					new ColumnDef(
							LocalizedMessages.getGlobalString("detail"), 250) };

			columnKeys = new String[] { "user.uid", "user.username", "user.ip",
					"user.fullname", "user.email", "user.address",
					"user.groupid", "user.iptype", "user.detail" };
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			User user = (User) rows.get(rowIndex);

			switch (columnIndex) {
			case 0:
				return user.getUid();
			case 1:
				return user.getUsername();
			case 2:
				return user.getIp();
			case 3:
				return user.getFullname();
			case 4:
				return user.getEmail();
			case 5:
				return user.getAddress();
			case 6:
				return user.getGroupid();
			case 7:
				return user.getIptype();
			case 8:
				return user.getDetail();

			default:
				return null;
			}
		}

	}

	public void onEvent(ServerEvent evt) {
		// Only subtypes 15, 16 and 17 cause a refresh, which tells the table's listeners that its
		// data changed; other events are ignored.
		if (evt.getSubtype() == 15
				|| evt.getSubtype() == 16
				|| evt.getSubtype() == 17) {
			tableModel.fireTableDataChanged();
		}
	}
}
