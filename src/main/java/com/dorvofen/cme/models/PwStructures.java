/*
 * Mutable holder for a list of structures and the raw response text. The list keeps whatever order
 * setStructures was given; nothing here flattens or sorts it.
 */
package com.dorvofen.cme.models;

import java.util.List;

/** The structures of one response, flat and depth-first, with the response's text. */
public class PwStructures {

    private List<PwStructure> structures;
    private String serverResponse;

    public List<PwStructure> getStructures() {
        return structures;
    }

    public void setStructures(List<PwStructure> structures) {
        this.structures = structures;
    }

    public String getServerResponse() {
        return serverResponse;
    }

    public void setServerResponse(String serverResponse) {
        this.serverResponse = serverResponse;
    }
}
