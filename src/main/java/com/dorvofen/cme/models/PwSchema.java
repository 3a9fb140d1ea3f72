/*
 * Keeps a schema's id and name, fixed at construction; getString makes a missing id throw
 * JSONException, while optString turns a missing name into an empty string.
 */
package com.dorvofen.cme.models;

import org.json.JSONException;
import org.json.JSONObject;

/** A schema, read from {"id": …, "name": …}. */
public class PwSchema {

    private final String id;
    private final String name;

    public PwSchema(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.optString("name");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
