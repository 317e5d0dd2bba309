/*
 * Toolbar for the access-list table that switches between black-list and white-list mode, adds
 * entries through a modal dialog and deletes selected rows. Every change goes through the
 * AccessControl singleton: the mode listener, onDelete and the dialog's OK handler each end by
 * calling applyToPeers and saveSettings, so peers and stored settings follow the table. Combo
 * index 0 maps to mode 0 (black list) and index 1 to mode 1 (white list), and both refresh and the
 * constructor read the stored mode back into the combo. The constructor publishes the panel in a
 * static field that getInstance returns.
 */
package app.access;

import app.gui.table.AbstractToolBar;
import app.gui.table.SortableTableModel;
import app.i18n.LocalizedMessages;
import app.persistence.DataAccess;

import com.elviro.common.ui.BasePanel;
import com.elviro.common.ui.ClosableDialog;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.AccessControl;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.gui.MainFrame;
import com.elviro.vpn.gui.ToolbarIcons;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class AccessListPanel extends AbstractToolBar
{
    /**
     * Item order is set in the constructor: index 0 is the black list and index 1 the white list,
     * matching the mode numbers passed to AccessControl.setMode.
     */
    private JComboBox modeCombo = new JComboBox();
    
    /**
     * Null until the first AccessListPanel is constructed; each later construction replaces it.
     */
    public static AccessListPanel instance = null;
    
    public static AccessListPanel getInstance()
    {
        return instance;
    }
    
    /**
     * Reloads settings from AccessControl and moves the combo to the stored mode. Changing the
     * selection this way fires the item listener, which can call setMode and saveSettings again.
     */
    public void refresh()
    {
        super.tableModel.clearRows();

        AccessControl.getInstance().loadSettings();
        
        // Only mode 1 shows as white list; any other stored value shows as black list.
        if(AccessControl.getInstance().getMode() == 1)
            modeCombo.setSelectedIndex(1);
        else
            modeCombo.setSelectedIndex(0);
        AccessControl.getInstance().applyToPeers();

        super.tableModel.fireTableDataChanged();
    }

    public AccessListPanel(JTable table)
    {
        super(table);
        // onModify does nothing, so entries can only be added or deleted.
        modifyButton.setVisible(false);

        modeCombo.addItem(LocalizedMessages.getBundleString("vpn", "blackList"));
        modeCombo.addItem(LocalizedMessages.getBundleString("vpn", "whiteList"));
        add(new JLabel("   " + LocalizedMessages.getBundleString("vpn", "workMode")));
        add(modeCombo);

        // Init server mode
        if(AccessControl.getInstance().getMode() == 1)
            modeCombo.setSelectedIndex(1);
        else
            modeCombo.setSelectedIndex(0);

        // Swing sends a DESELECTED event for the old item and a SELECTED event for the new one;
        // only the SELECTED event is handled.
        modeCombo.addItemListener(new ItemListener()
        {

            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    if(modeCombo.getSelectedIndex() == 0)
                    {
                        // change from whitelist to blacklist, change directly
                        AccessControl.getInstance().setMode(0);
                    }
                    else
                    {
                        // Switching to white list with no entries goes through checkWhitelist,
                        // which may ask for confirmation and can put the combo back to black list.
                        if(tableModel.getRowCount() == 0)
                        {
                            // the whitelist is empty, show a warning dialog
                            checkWhitelist();
                        }
                        else
                        {
                            AccessControl.getInstance().setMode(1);
                        }
                    }
                    
                    // The action column is computed from isAllowed on every paint, so the table is
                    // redrawn after any mode change before the new state is applied and saved.
                    AccessListPanel.this.tableModel.fireTableDataChanged();
                    AccessControl.getInstance().applyToPeers();
                    AccessControl.getInstance().saveSettings();
                }
            }

        });
        
        instance = this;
    }
    
    /**
     * Returns at once in black-list mode or when the table has rows. An empty white list is
     * accepted without asking in client mode. Otherwise a warning dialog decides: Yes keeps mode
     * 1, and any other answer restores black list in both the combo and AccessControl.
     */
    public void checkWhitelist()
    {
        if(this.modeCombo.getSelectedIndex() == 0)
            return;
        
        if(tableModel.getRowCount() == 0)
        {
            if(ClientState.getInstance().isClientMode())
            {
                AccessControl.getInstance().setMode(1);
            }
            else
            {
                int option = JOptionPane.showConfirmDialog(MainFrame.getInstance(), 
                        LocalizedMessages.getBundleString("vpn", "whitelistConfigWarning"), 
                        LocalizedMessages.getGlobalString("warning"), 
                        JOptionPane.YES_NO_OPTION, 
                        JOptionPane.WARNING_MESSAGE, 
                        ToolbarIcons.getIcon("logo_128"));
                if(option == JOptionPane.YES_OPTION)
                {
                    AccessControl.getInstance().setMode(1);
                }
                else
                {
                    // Moves the combo back to black list so the displayed mode matches the mode 0
                    // set next.
                    modeCombo.setSelectedIndex(0);
                    AccessControl.getInstance().setMode(0);
                }
            }
        }
        
    }
    
    @Override
    public void onAdd()
    {
        // The dialog gets the toolbar's table model so it can redraw the table after OK.
        BasePanel panel = new AddAccessDialog(tableModel);
        panel.buildLayout();
        JDialog dialog = new ClosableDialog(panel);
        dialog.pack();
        // Because the dialog is modal, setVisible blocks until it is closed.
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    @Override
    public void onModify()
    {
    }

    @Override
    public void onDelete()
    {
        int[] selectedRow = table.getSelectedRows();
        if (selectedRow.length <= 0)
            return;

        // Delete from data storage
        for (int i = selectedRow.length; i > 0; --i)
        {
            // All entries are removed from AccessControl before any model row is removed, so each
            // selected index still points at the row the user picked.
            String entry = (String) tableModel.getRow(selectedRow[i - 1]);
            AccessControl.getInstance().removeEntry(entry);
        }

        // Delete from data model
        for (int i = selectedRow.length; i > 0; --i)
        {
            // getSelectedRows returns indices in ascending order, so removing from the highest
            // index down keeps the lower ones valid. For example, with rows 1 and 3 selected, row
            // 3 goes first and row 1 is unchanged.
            tableModel.removeRow(selectedRow[i - 1]);
        }

        tableModel.fireTableDataChanged();
        
        AccessControl.getInstance().applyToPeers();
        AccessControl.getInstance().saveSettings();
    }

    /**
     * OK/Cancel panel with an editable combo of candidate names. On OK it adds the chosen or typed
     * name to AccessControl, then applies and saves the settings.
     */
    private class AddAccessDialog extends OkCancelPanel
    {
        private JComboBox peerCombo = new JComboBox();

        private SortableTableModel tableModel;

        /**
         * Changed only through setConfirmed; actionPerformed does not touch it.
         */
        private boolean confirmed = false;

        public AddAccessDialog(SortableTableModel model)
        {
            tableModel = model;

            // Editable, so a name that is not in the list can be typed in.
            peerCombo.setEditable(true);

            loadPeers();
        }

        /**
         * Candidates come from known peers when the local peer is a client, and from every stored
         * User otherwise. Names already in the access list and the local peer or account are
         * skipped, and peers that are null, removed or not clients are also skipped.
         */
        private synchronized void loadPeers()
        {
            peerCombo.removeAllItems();

            if(PeerInfo.getLocalInfo().isClient())
            {
                PeerInfo peers[] = PeerInfo.getPeers();
                for (int i = 0; i < peers.length; i++)
                {
                    PeerInfo peer = peers[i];
                    if (peer == null || peer.isRemoved())
                        continue;
                    if (AccessControl.getInstance().contains(peer.toString()))
                        continue;
                    
                    if(! peer.isClient()) continue;

                    // Don't add itself
                    if (peer.isLocal()) continue;

                    peerCombo.addItem(peer);
                }
            }
            else
            {
                // Passing null parameters runs the plain query over all users.
                Iterator it = DataAccess.iterate2("from User", (Hashtable) null);
                while(it.hasNext())
                {
                    User user = (User)it.next();
                    if (AccessControl.getInstance().contains(user.getUsername()))
                        continue;
                    // Compares the local display name with each username, so the server's own
                    // account is not offered.
                    if(PeerInfo.getLocalInfo().getDisplayName().equals(user.getUsername()))
                        continue;
                    
                    peerCombo.addItem(user.getUsername());
                }
            }
            
            // Starts with no selection, so pressing OK without choosing or typing adds nothing.
            peerCombo.setSelectedIndex(-1);
        }

        @Override
        public void buildLayout()
        {
            super.buildLayout();

            // Label and combo share a row: constraints come from the base layout, and gridx is
            // advanced so the combo lands in the next column.
            panel.add(new JLabel(LocalizedMessages.getGlobalString("peer")),
                    constraints);
            ++constraints.gridx;
            panel.add(peerCombo, constraints);
        }

        public boolean isConfirmed()
        {
            return confirmed;
        }

        public void setConfirmed(boolean confirmed)
        {
            this.confirmed = confirmed;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The base OK/Cancel handling runs first, then actionCommand is checked here.
            super.actionPerformed(e);

            try
            {
                if (actionCommand.equals("ok"))
                {
                    // Add peer
                    if (peerCombo.getSelectedItem() != null
                            && ! peerCombo.getSelectedItem().toString().trim().equals(""))
                    {
                        // Text is trimmed before it is stored, so "  bob " is added as "bob".
                        // Blank input skips the add, but settings are still applied and saved.
                        AccessControl.getInstance().addEntry(peerCombo.getSelectedItem().toString().trim());
                    }
                    AccessControl.getInstance().applyToPeers();
                    AccessControl.getInstance().saveSettings();
                    tableModel.fireTableDataChanged();
                }
            } catch (Exception ex)
            {
                // Errors are logged and the table is redrawn; the exception is not passed on.
                LOG.error(ex, ex);
                tableModel.fireTableDataChanged();
            }
        }
    }
}
