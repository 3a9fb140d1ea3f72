/*
 * Turns a nested JSON structure into a tree in one constructor call. Each call reads its own
 * numeric id and name, then constructs one PwStructure per element of "children", recursing down
 * to the leaves.
 */
package com.dorvofen.cme.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A structure, read from {"id": n, "name": …, "children": [structure…]}. */
public class PwStructure {

    private final int id;
    private final String name;
    private List<PwStructure> childrenStructures;

    public PwStructure(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.optString("name");

        // An absent or empty array leaves the list null rather than empty, so callers must check
        // for null. A child without a readable numeric id throws, and that aborts the whole tree.
        JSONArray children = json.optJSONArray("children");
        if (children != null && children.length() > 0) {
            childrenStructures = new ArrayList<PwStructure>();
            for (int i = 0; i < children.length(); i++) {
                childrenStructures.add(new PwStructure(children.getJSONObject(i)));
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The structures one level below, or null when there are none. */
    public List<PwStructure> getChildrenStructures() {
        return childrenStructures;
    }
}
