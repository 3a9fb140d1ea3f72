/*
 * Mutable holder that pairs the parsed containers with the raw response text they came from; both
 * fields stay null until their setters are called.
 */
package com.dorvofen.cme.models;

import java.util.List;

/** The containers of one response, with the response's text. */
public class PwContainers {

    private List<PwContainer> containers;
    private String serverResponse;

    public List<PwContainer> getContainers() {
        return containers;
    }

    public void setContainers(List<PwContainer> containers) {
        this.containers = containers;
    }

    public String getServerResponse() {
        return serverResponse;
    }

    public void setServerResponse(String serverResponse) {
        this.serverResponse = serverResponse;
    }
}
