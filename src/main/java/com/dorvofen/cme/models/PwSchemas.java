/*
 * Mutable holder pairing the parsed schemas with the raw response text; both fields remain null
 * until their setters are called.
 */
package com.dorvofen.cme.models;

import java.util.List;

/** The schemas of one response, with the response's text. */
public class PwSchemas {

    private List<PwSchema> schemas;
    private String serverResponse;

    public List<PwSchema> getSchemas() {
        return schemas;
    }

    public void setSchemas(List<PwSchema> schemas) {
        this.schemas = schemas;
    }

    public String getServerResponse() {
        return serverResponse;
    }

    public void setServerResponse(String serverResponse) {
        this.serverResponse = serverResponse;
    }
}
