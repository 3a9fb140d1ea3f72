/*
 * Keeps a container's id and name, fixed at construction; a missing id makes construction throw
 * JSONException, while a missing name becomes an empty string.
 */
package com.dorvofen.cme.models;

import org.json.JSONException;
import org.json.JSONObject;

/** A container, read from {"id": …, "name": …}. */
public class PwContainer {

    private final String id;
    private final String name;

    public PwContainer(JSONObject json) throws JSONException {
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
