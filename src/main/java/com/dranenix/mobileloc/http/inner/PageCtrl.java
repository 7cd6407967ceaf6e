/*
 * Holds paging state: a record count, a page size and a current page, from which it derives the
 * page count and the zero-based record range of the current page. A negative current page counts
 * from the end. It is resolved, clamped to the page range and stored back only when getCurrentPage
 * runs, and both index getters call it.
 */
package com.dranenix.mobileloc.http.inner;

public class PageCtrl {
    private static final int DEFAULT_PAGE_SIZE = 10;
    private long recordCount;
    private int pageSize;
    private long currentPage;

    public PageCtrl() {
        this(1, DEFAULT_PAGE_SIZE);
    }

    public PageCtrl(long currentPage, int pageSize) {
        this.currentPage = currentPage;
        this.pageSize = pageSize;
    }

    /**
     * Ceiling division with a floor of one: 25 records at size 10 give 3 pages, and 0 records give
     * 1.
     */
    public long getPageCount() {
        return (recordCount + pageSize - 1) / pageSize > 0 ? (recordCount + pageSize - 1) / pageSize : 1;
    }

    public long getCurrentPage() {
        long pageCount = getPageCount();
        if (currentPage == 0) {
            currentPage = 1;
        }
        if (currentPage < 0) {
            // -1 is the last page: with 3 pages, -1 gives 3, -2 gives 2 and -4 or below gives 1.
            currentPage = Math.max(1, pageCount + currentPage + 1);
        }
        if (currentPage > pageCount) {
            currentPage = pageCount;
        }
        return currentPage;
    }

    public void setCurrentPage(long currentPage) {
        // 0 is stored as 1; negative values are kept for getCurrentPage to resolve.
        this.currentPage = currentPage == 0 ? 1 : currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        // Values below 1 fall back to the default of 10.
        this.pageSize = pageSize < 1 ? DEFAULT_PAGE_SIZE : pageSize;
    }

    public void first() {
        setCurrentPage(1);
    }

    public void back() {
        setCurrentPage(currentPage - 1);
    }

    public void next() {
        // After last() (-1) there is no page beyond; -1 + 1 would be read as the first page.
        setCurrentPage(currentPage == -1 ? -1 : currentPage + 1);
    }

    public void last() {
        setCurrentPage(-1);
    }

    public long getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(long recordCount) {
        this.recordCount = recordCount < 0 ? 0 : recordCount;
    }

    public long getFirstRecordIndexOnPage() {
        long firstRecord = 0;
        if (recordCount != 0) {
            // Zero-based: page 3 at size 10 starts at index 20. With no records, both index
            // getters return 0.
            firstRecord = pageSize * (getCurrentPage() - 1);
        }
        return firstRecord;
    }

    public long getLastRecordIndexOnPage() {
        long lastRecord = 0;
        if (recordCount != 0) {
            // Page 3 at size 10 ends at index 29, cut to 24 when there are 25 records.
            lastRecord = pageSize * getCurrentPage() - 1;
            if (lastRecord >= recordCount) {
                lastRecord = recordCount - 1;
            }
        }
        return lastRecord;
    }
}
