/*
 * Serves one page of a peer list to the paging view, filtering as it goes. getItems walks indexes
 * from start up to start plus pageSize, capped at the list size, and skips removed peers; when
 * ClientState's option B is on it also skips unnamed peers and non-local clients for which
 * AccessControl.isAllowed returns true. Because filtering happens after slicing, a page can hold
 * fewer than pageSize items.
 */
package app.peer;

import app.paging.PageDataSource;

import com.elviro.vpn.common.AccessControl;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.type.PeerInfo;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public class PeerListProvider implements PageDataSource {
    private List peers = null;

    public PeerListProvider(List peers) {
        this.peers = peers;
    }

    public List getItems(int start, int pageSize) throws RemoteException,
        SQLException {
        Vector items = new Vector();
        int size = peers.size();

        // Example: with 25 peers, start 20 and pageSize 10 end at 25, while start 0 ends at 10.
        if ((start + pageSize) < size) {
            size = start + pageSize;
        }

        boolean showAuth = ClientState.getInstance().isOptionB();
        AccessControl accessControl = AccessControl.getInstance();

        for (int i = start; i < size; i++) {
            if (showAuth) {
                PeerInfo peer = (PeerInfo)peers.get(i);
                String name = peer.getDisplayName();
                if (peer.isRemoved() || name == null || name.equals("") ||
                    ((peer.isLocal() == false) && (peer.isClient()) &&
                     accessControl.isAllowed(name))) {
                    continue;
                }
                items.addElement(peers.get(i));
            } else {

                PeerInfo peer = (PeerInfo)peers.get(i);
                if(peer.isRemoved() == false){
                    items.addElement(peer);
                }
            }
        }

        return items;
    }

    /**
     * Counts every entry, including ones getItems would skip.
     */
    public int getCount() throws RemoteException, SQLException {
        return peers.size();
    }
}
