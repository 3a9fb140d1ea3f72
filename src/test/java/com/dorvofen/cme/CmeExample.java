/*
 * Calls every CMEImp method once against a live server in dependency order, feeding each answer's
 * ids into the next call. It takes the first container and schema and the last structure listed,
 * then creates a parent item and a child under it, reads and updates the parent, and deletes them
 * again. Nothing is asserted: a thrown PwException, or an empty list hit by get(0), simply ends
 * the run.
 */
package com.dorvofen.cme;

import android.content.Context;

import com.dorvofen.cme.models.PwContainers;
import com.dorvofen.cme.models.PwContents;
import com.dorvofen.cme.models.PwSchemas;
import com.dorvofen.cme.models.PwStructure;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs every job once against the server at Config.BASE_URL (the stand-in in stubs/ by default)
 * and prints what each returns: mvn -B test -Dtest=CmeExample [-Dcme.baseUrl=...]
 * Robolectric only hands it a Context; surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class CmeExample {

    @Test
    public void runEveryJob() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CMEImp cme = new CMEImp();
        System.out.println("Server: " + Config.BASE_URL);

        PwContainers containers = cme.getContainers(context);
        System.out.println("getContainers: " + containers.getServerResponse());
        // get(0) needs at least one container; an empty "data" array already fails inside
        // getContainers.
        String containerId = containers.getContainers().get(0).getId();
        System.out.println("getContainer: " + cme.getContainer(context, containerId).getName());

        PwSchemas schemas = cme.getSchemas(context, 1, 1);
        System.out.println("getSchemas (limit 1, offset 1): " + schemas.getServerResponse());
        String schemaId = schemas.getSchemas().get(0).getId();
        System.out.println("getSchema: " + cme.getSchema(context, schemaId).getName());

        List<PwStructure> structures = cme.getStructures(context, containerId, 2, true).getStructures();
        for (PwStructure structure : structures) {
            System.out.println("getStructures (depth 2, with schema): " + structure.getId() + " " + structure.getName());
        }
        // The last entry of the flattened list is the structure every content call below works in.
        int structureId = structures.get(structures.size() - 1).getId();
        System.out.println("getStructure: " + cme.getStructure(context, structureId, containerId, 1, false).getName());

        cme.addContent(context, containerId, structureId, new JSONObject().put("title", "Parent"));
        // addContent returns no id, so the new parent is found by listing every item with -1
        // paging and taking the last one, which requires the server to append new items at the
        // end.
        JSONArray all = cme.getContents(context, structureId, containerId, -1, -1).getContents();
        String parentId = all.getJSONObject(all.length() - 1).getString("id");
        cme.addContent(context, containerId, structureId, parentId, new JSONObject().put("title", "Child"));
        System.out.println("addContent: " + parentId + ", and a child of it");

        // Limit 1 at offset 0 returns at most one item, so hasNext shows whether the structure
        // holds more.
        PwContents page = cme.getContents(context, containerId, structureId, null, 1, 0);
        System.out.println("getContents (limit 1): " + page.getContents() + " hasNext " + page.hasNext());
        System.out.println("getContent: " + cme.getContent(context, containerId, parentId));

        cme.updateContent(context, parentId, new JSONObject().put("title", "Updated"), structureId);
        System.out.println("updateContent: " + cme.getContent(context, containerId, parentId));

        // Children go first, so the listing under parentId should print an empty array before
        // deleteContent with traverse removes the parent.
        cme.deleteContentAllChildren(context, parentId);
        System.out.println("deleteContentAllChildren: " + cme.getContents(context, containerId, parentId, -1, -1).getContents());

        cme.deleteContent(context, parentId, true);
        System.out.println("deleteContent (traverse): " + cme.getContents(context, structureId, containerId, -1, -1).getContents());
    }
}
