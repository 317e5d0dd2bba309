/*
 * Toolbar over the peer table that hides the add, delete and modify buttons and offers refresh and
 * a detail view. onRefresh, only when the local side is a client, starts a background thread that
 * shows a progress glass pane on the main frame, requests all peers, waits three seconds and stops
 * the progress panel. onModify opens a dialog around the shared PeerDetailPanel for the first
 * selected row and records that peer's display name.
 */
package app.peer;

import app.gui.table.AbstractToolBar;
import app.i18n.LocalizedMessages;

import com.elviro.common.ThreadUtils;
import com.elviro.common.ui.ClosableDialog;
import com.elviro.common.ui.ProgressPanel;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.VpnControl;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.gui.MainFrame;

import javax.swing.JTable;

public class PeerListPanel extends AbstractToolBar {
    private String selectedPeerName = null;

    public PeerListPanel(JTable table) {
        super(table);

        addButton.setVisible(false);
        deleteButton.setVisible(false);
        modifyButton.setVisible(false);

        if (ConfigProperties.getBoolean("gui_configuration", true) == false) {
            modifyButton.setVisible(false);
        }
    }

    @Override
    public void onAdd() {
    }

    @Override
    public void onRefresh() {
        // When the local side is not a client, refresh does nothing.
        if(PeerInfo.getLocalInfo().isClient()){
            new Thread(new Runnable() {
                        public void run() {
                            ProgressPanel pp = ProgressPanel.getInstance(LocalizedMessages.
                             getGlobalString("refresh")+"...");
                            MainFrame.getInstance().setGlassPane(pp);
                            pp.start();
                            VpnControl.sendAllPeersRequest();
                            // The fixed three-second pause keeps the progress pane up while
                            // replies arrive; the request itself is not awaited.
                            ThreadUtils.sleep(3000L);
                            ProgressPanel.getInstance(LocalizedMessages.
                             getGlobalString("refresh")+"...").stop();
                        }
                    }).start();

        }
    }

    @Override
    public void onModify() {
        // Only the first selected row is shown; with no selection nothing opens.
        int rows[] = table.getSelectedRows();
        if (rows.length <= 0) {
            return;
        }

        PeerInfo peerInfo = (PeerInfo) tableModel.getRow(rows[0]);
        selectedPeerName = peerInfo.getDisplayName();

        ClosableDialog dialog = new ClosableDialog(PeerDetailPanel.getInstance());
        dialog.setTitle(LocalizedMessages.getGlobalString("detail") + "(" +
                        peerInfo.getDisplayName() + ")");
        // Fills the shared panel before pack so the dialog is sized from the filled fields.
        PeerDetailPanel.getInstance().showPeer(peerInfo.getDisplayName());
        dialog.pack();
        dialog.setKeepContent(true);
        dialog.setVisible(true);
    }

    public String getSelectedPeerName() {
        return selectedPeerName;
    }
}
