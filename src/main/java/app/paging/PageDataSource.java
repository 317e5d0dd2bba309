/*
 * Remote interface that supplies a window of items by offset and count, plus the total item count.
 */
package app.paging;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

public interface PageDataSource extends Remote {

	List getItems(int offset, int count) throws RemoteException, SQLException;

	int getCount() throws RemoteException, SQLException;
}
