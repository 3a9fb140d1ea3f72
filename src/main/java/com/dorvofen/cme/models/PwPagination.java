/*
 * Both page numbers are fixed at construction. optInt also yields 0 for a value that cannot be
 * read as a number, so a 0 alone cannot tell a missing value from an unreadable one.
 */
package com.dorvofen.cme.models;

import org.json.JSONObject;

/** The "pagination" object of a contents response; a missing value reads as 0. */
public class PwPagination {

    private final int currentPage;
    private final int totalPages;

    public PwPagination(JSONObject json) {
        currentPage = json.optInt("currentPage");
        totalPages = json.optInt("totalPages");
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
