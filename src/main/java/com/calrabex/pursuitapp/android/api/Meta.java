package com.calrabex.pursuitapp.android.api;

/**
 * Gson model for the "meta" object of list replies.
 */
public class Meta {
    private Pagination pagination;

    public Pagination getPagination() {
        return pagination;
    }
}
