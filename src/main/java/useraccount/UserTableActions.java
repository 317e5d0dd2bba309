/*
 * Toolbar actions for the user table. They delete the selected accounts, or open the edit form as
 * a modal dialog to add a user or change the first selected one. Deletion goes through DataAccess
 * before the model row is removed, so the table drops only rows whose delete succeeded.
 */
package useraccount;

import app.gui.table.AbstractToolBar;
import app.i18n.LocalizedMessages;
import app.logging.LogConfig;
import app.persistence.DataAccess;

import com.elviro.common.ui.BasePanel;
import com.elviro.common.ui.ClosableDialog;
import com.elviro.vpn.common.type.User;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.apache.log4j.Logger;

public class UserTableActions extends AbstractToolBar {
   private static Logger log = LogConfig.getLogger(UserTableActions.class);

   public UserTableActions(JTable table) {
      super(table);
   }

   @Override
   public void onDelete() {
      try {
         int[] selRows = table.getSelectedRows();
         if (selRows.length <= 0)
            return;
         int deleted = 0;
         try {
            for (int i = 0; i < selRows.length; i++) {
               Object user = tableModel.getRow(selRows[i]);
               DataAccess.delete(user);
               deleted++;
               if (log.isInfoEnabled()) {
                  User userObj = (User) user;
                  log.info("Deleted account:" + userObj.getUsername());
               }
            }
         } finally {
            // remove from the last deleted row so earlier indices stay valid
            for (int i = deleted; i > 0; i--) {
               tableModel.removeRow(selRows[i - 1]);
            }
         }

      } catch (Exception e) {
         // The first failure stops the loop; it is logged and reported to the user.
         log.error(e, e);
         JOptionPane.showMessageDialog(table, e.toString(), LocalizedMessages.getGlobalString("error"),
               JOptionPane.ERROR_MESSAGE);
      }
   }
   @Override
   public void onAdd() {
      BasePanel basePanel = new UserEditDialog(tableModel);
      basePanel.buildLayout();
      JDialog dialog = new ClosableDialog(basePanel);
      dialog.setSize(300, 300);
      // setVisible blocks on a modal dialog until it is disposed, either by
      // UserEditDialog.actionPerformed or by the user closing it.
      dialog.setModal(true);
      dialog.setVisible(true);

   }
   @Override
   public void onModify() {
      int[] selRows = table.getSelectedRows();

      if (selRows.length <= 0)
         return;
      User user = (User) tableModel.getRow(selRows[0]);
      // Edit mode is passed in the constructor so that buildLayout adds the IP row and loadUser
      // makes the name read-only; only the first selected row is edited.
      BasePanel basePanel = new UserEditDialog(tableModel, true);
      basePanel.buildLayout();

      ((UserEditDialog) basePanel).loadUser(user);

      JDialog dialog = new ClosableDialog(basePanel);
      dialog.setSize(300, 300);
      dialog.setModal(true);
      dialog.setVisible(true);
   }

}
