package com.calrabex.pursuitapp.android.api;

/**
 * Gson model for "meta.pagination": pages are numbered from 1; nextPage is null on the last page.
 */
public class Pagination {
    private int currentPage;
    private int totalPages;
    private Integer nextPage;

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public Integer getNextPage() {
        return nextPage;
    }

    public boolean isLastPage() {
        return nextPage == null || currentPage >= totalPages;
    }
}
