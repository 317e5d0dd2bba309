/*
 * Serves fixed slices of a list it wraps as a page data source; the list is held, not copied, and
 * getCount reports its size.
 */
package app.gui.table;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import app.paging.PageDataSource;

public class PagedList implements PageDataSource {
    private List items = null;
    public PagedList(List items) {
        this.items = items;
    }

    public List getItems(int pageIndex, int pagesize) throws
          RemoteException, SQLException {

        Vector itemSet = new Vector();
        int e = items.size();
        // pageIndex is the position of the first item, not a page number: with 25 items, pageIndex
        // 20 and pagesize 10, the end is clamped to 25, giving items 20 to 24.
        if (pageIndex + pagesize < e)
            e = pageIndex + pagesize;
        for (int i = pageIndex; i < e; i++)
            itemSet.addElement(items.get(i));
        return itemSet;
    }

    public int getCount() throws RemoteException, SQLException {
        return items.size();
    }
}
