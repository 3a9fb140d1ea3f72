/*
 * Mutable result of one contents request. The items stay a raw JSONArray, not model objects, and
 * sit beside the response text, the paging object and a next-page flag. Every field is filled
 * through its setter.
 */
package com.dorvofen.cme.models;

import org.json.JSONArray;

/** One page of content items, as JSON, with its paging and the response's text. */
public class PwContents {

    private JSONArray contents;
    private String serverResponse;
    private PwPagination pagination;
    /**
     * Stays false until setHasNext is called; nothing in this class derives it from pagination.
     */
    private boolean hasNext;

    public JSONArray getContents() {
        return contents;
    }

    public void setContents(JSONArray contents) {
        this.contents = contents;
    }

    public String getServerResponse() {
        return serverResponse;
    }

    public void setServerResponse(String serverResponse) {
        this.serverResponse = serverResponse;
    }

    /** Null when the response had no "pagination" object. */
    public PwPagination getPagination() {
        return pagination;
    }

    public void setPagination(PwPagination pagination) {
        this.pagination = pagination;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
}
