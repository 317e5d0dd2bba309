/*
 * Splits the items of a PageDataSource into fixed-size pages. The total count is fetched once and
 * cached, and the page count is derived from it. getPage fetches one window and records it as the
 * current page, which the navigation checks then read. Call invalidate after the source changes so
 * the next count query goes back to it.
 */
package app.paging;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

public class Paginator {
	private static Logger LOG = LogConfig.getLogger(Paginator.class);
	private PageDataSource source;
	private int totalCount;
	private boolean countLoaded = false;
	private int pageCount;
	private boolean pageCountLoaded = false;
	private int offset;
	private int pageSize;
	private int currentPage;

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public Paginator(PageDataSource source, int pageSize) {
		this.source = source;
		this.pageSize = pageSize;
	}

	/**
	 * Rounds up: 25 items with a page size of 10 give 25 / 10 + 1 = 3 pages, while 20 items give
	 * exactly 2. The page size must not be zero.
	 */
	public int getPageCount() {
		if (!pageCountLoaded) {
			int totalCnt = getTotalCount();
			if ( (totalCnt % pageSize) != 0) {
				pageCount = totalCnt / pageSize + 1;
			}
			else {
				pageCount = totalCnt / pageSize;
			}
			pageCountLoaded = true;
		}

		return pageCount;
	}

	public void invalidate() {
		countLoaded = false;
		pageCountLoaded = false;
	}

	/**
	 * If the source fails, the error is logged and the previous count (0 at first) is kept and
	 * still marked as loaded.
	 */
	public int getTotalCount() {
		if (!countLoaded) {
			try {
				totalCount = source.getCount();
			}
			catch (SQLException ex) {
				LOG.error(ex);
			}
			catch (RemoteException ex) {
				LOG.error(ex);
			}
			countLoaded = true;
		}
		return totalCount;
	}

	public List getPage(int page) {
		List items = Collections.synchronizedList(new ArrayList());

		// Any page outside 2..pageCount, including 0, negatives and page 1 itself, falls to page
		// 1. With page size 10, page 3 gives offset 20.
		if (page > 1 && page <= getPageCount()){
		}
		else { //you can not achive user-defined data, because of lack of pages or illegal page number
			page = 1;
		}
		offset = (page - 1) * pageSize;
		// On failure the error is logged and the empty list made above is returned, yet the page
		// still becomes current.
		try {
			items = source.getItems(offset, pageSize);
		}
		catch (SQLException ex) {
			LOG.error(ex);
		}
		catch (RemoteException ex) {
			LOG.error(ex);
		}
		currentPage = page;

		return items;
	}

	public boolean hasNext() {
		int pc = getPageCount();
		return (currentPage < pc);
	}

	public boolean hasPrevious() {
		return (currentPage > 1);
	}

	public boolean isFirstPage() {
		return (currentPage <= 1);
	}

	public boolean isLastPage() {
		int pc = getPageCount();
		return (currentPage >= pc);
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getOffset() {
		return offset;
	}
}
