/*
 * Performs the content-management requests for containers, schemas, structures and content items,
 * and turns their JSON replies into model objects. Most public methods first check their
 * arguments, ask CMEManager for a parameter body and an endpoint URL, and pass both through
 * errorCheckAPI. Only then do they call ServerUtilities with the matching HTTP verb. Read methods
 * parse the reply's "data" member, which may be an object or an array, into PwContainers,
 * PwSchemas, PwStructures, PwContents or single models. Write methods send their body and return
 * nothing. Failures after the argument checks, including network and JSON errors, leave as
 * PwException.
 */
package com.dorvofen.cme;

import android.content.Context;

import com.dorvofen.cme.models.PwContainer;
import com.dorvofen.cme.models.PwContainers;
import com.dorvofen.cme.models.PwContents;
import com.dorvofen.cme.models.PwPagination;
import com.dorvofen.cme.models.PwSchema;
import com.dorvofen.cme.models.PwSchemas;
import com.dorvofen.cme.models.PwStructure;
import com.dorvofen.cme.models.PwStructures;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.PwException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state between calls; every request is described entirely by method arguments, and the
 * only shared values are the constants below.
 */
class CMEImp {

    /**
     * Tag passed to PwLog for every log line written in this class.
     */
    public static final String TAG = "CMEImp";

    /**
     * Reply member that holds the payload; depending on the method it is read as an object, an
     * array, or either.
     */
    private static final String KEY_DATA = "data";
    /**
     * Reply member read only by getContents; when it is absent, hasNext is set to false.
     */
    private static final String KEY_PAGINATION = "pagination";

    public PwContainers getContainers(Context context)
        throws PwException {

        if (context == null) {
            Exception e = new IllegalArgumentException("Invalid argument(s). The context cannot be null.");
            throw new PwException(e);
        }
        
        // An empty rather than null body is needed because errorCheckAPI rejects a null body; with
        // no body, getUrl adds no query string.
        String body = "";
        String endpoint = CMEManager.getContainersUrl(null);
        errorCheckAPI(endpoint, body);
        
        try {
            
            // Created lazily, so a reply whose data array is empty leaves it null and ends in the
            // failure exception below.
            List<PwContainer> containerList = null;
            String response = ServerUtilities.get(context, endpoint, body);
            PwLog.p(TAG, "Server Request Response: " + response);
            if (response != null) {
              
                JSONObject json = new JSONObject(response);
                // getJSONArray throws when data is missing or is not an array; the catch below
                // rewraps that JSON error as a PwException.
                JSONArray jsonContainers = json.getJSONArray(KEY_DATA);
                int size = jsonContainers.length();
                
                for (int i = 0; i < size; i ++) {
                    JSONObject jsonContainer = jsonContainers.getJSONObject(i);
                    PwContainer pwContainer = new PwContainer(jsonContainer);
                    if (pwContainer != null) {
                       if (containerList == null) {
                           containerList = new ArrayList<PwContainer>();
                       }
                       containerList.add(pwContainer);
                    }
                }
                
                if (containerList != null) {
                    PwContainers containers = new PwContainers();
                    containers.setContainers(containerList);
                    containers.setServerResponse(response);

                    return containers;   
                }
            }
            
            // Reached on a null response or an empty list; the catch immediately below then wraps
            // this PwException inside another PwException.
            throw new PwException("Request response failed.");
            
        } catch (Exception e) {
            // Every exception from the try block leaves the method as a PwException, with the
            // original as its cause.
            throw new PwException(e);
        }
    }

    /**
     * Fetches one container at containers/<containerId> with no query string and builds it from
     * the reply's data object.
     */
    public PwContainer getContainer(Context context, String containerId)
            throws PwException {

        if ((context == null) || (containerId == null || containerId.length() == 0)) {
            Exception e = new IllegalArgumentException("Invalid argument(s). The context and containerId cannot be null or empty string.");
            throw new PwException(e);
        }
        String endpoint = CMEManager.getContainerUrl(containerId, null);
        errorCheckAPI(endpoint, "");

        try {

            PwContainer pwContainer = null;
            String response = ServerUtilities.get(context, endpoint, "");
            PwLog.p(TAG, "Server Request Response: " + response);
            if (response != null) {

                JSONObject jsonResponse = new JSONObject(response);
                // getJSONObject throws when data is absent or is an array, so a list-shaped reply
                // fails here through the catch.
                JSONObject jsonContainer = jsonResponse.getJSONObject(KEY_DATA);

                if (jsonContainer != null) {
                    pwContainer = new PwContainer(jsonContainer);
                }
                if (pwContainer != null) {
                    return pwContainer;
                }
            }

            throw new PwException("Request response failed.");
        }
        catch (Exception e) {
            throw new PwException(e);
        }
    }

    /**
     * Fetches a page of schemas; passing -1 for both limit and offset sends no paging parameters
     * at all.
     */
    public PwSchemas getSchemas(Context context, int limit, int offset)
            throws PwException {

        if (context == null) {
            Exception e = new IllegalArgumentException("Invalid argument(s). The context cannot be null.");
            throw new PwException(e);
        }
        // Example: limit 10, offset 20 gives a body such as {"limit":10,"offset":20}, which
        // getSchemasUrl URL-encodes and appends after "?"; the same string is also handed to
        // ServerUtilities.get.
        String body = CMEManager.buildSchemasBody(limit, offset);
        String endpoint = CMEManager.getSchemasUrl(body);
        errorCheckAPI(endpoint, body);

        try {

            // As in getContainers, an empty data array keeps this null and the method throws.
            List<PwSchema> schemaList = null;
            String response = ServerUtilities.get(context, endpoint, body);
            PwLog.p(TAG, "Server Request Response: " + response);
            if (response != null) {

                JSONObject json = new JSONObject(response);
                JSONArray jsonSchemas = json.getJSONArray(KEY_DATA);
                int size = jsonSchemas.length();

                for (int i = 0; i < size; i++) {
                    JSONObject jsonSchema = jsonSchemas.getJSONObject(i);
                    PwSchema pwSchema = new PwSchema(jsonSchema);
                    if (pwSchema != null) {
                        if (schemaList == null) {
                            schemaList = new ArrayList<PwSchema>();
                        }
                        schemaList.add(pwSchema);
                    }
                }

                if (schemaList != null) {
                    PwSchemas schemas = new PwSchemas();
                    schemas.setSchemas(schemaList);
                    schemas.setServerResponse(response);

                    return schemas;
                }
            }

            throw new PwException("Request response failed.");

        }
        catch (Exception e) {
            throw new PwException(e);
        }

    }

    public PwSchema getSchema(Context context, String schemaId)
            throws PwException {

        if ((context == null) || (schemaId == null || schemaId.length() == 0)) {
            Exception e = new IllegalArgumentException("Invalid argument(s). The context and schemaId cannot be null or empty string.");
            throw new PwException(e);
        }

        // The id becomes a path segment, and the null body means no query string:
        // <base>/schemas/<schemaId>.
        String endpoint = CMEManager.getSchemasUrl(schemaId, null);
        errorCheckAPI(endpoint, "");

        try {

            PwSchema pwSchema = null;
            String response = ServerUtilities.get(context, endpoint, "");
            PwLog.p(TAG, "Server Request Response: " + response);
            if (response != null) {

                JSONObject json = new JSONObject(response);
                JSONObject jsonSchema =json.getJSONObject(KEY_DATA);

                if (jsonSchema != null) {
                    pwSchema = new PwSchema(jsonSchema);
                }
                if (pwSchema != null) {
                    return pwSchema;
                }
            }

            throw new PwException("Request response failed.");
        }
        catch (Exception e) {
            throw new PwException(e);
        }
    }

    /**
     * Returns every structure of a container, with nested children flattened into one list after
     * their parent.
     */
    public PwStructures getStructures(Context context, String containerId, int depth, boolean withSchema)
            throws PwException {

        if ((context == null) || (containerId == null || containerId.length() == 0)) {
            // This check throws the IllegalArgumentException directly instead of wrapping it in a
            // PwException as the other methods do.
            throw new IllegalArgumentException("Invalid argument(s). The context and containerId cannot be null or empty string.");
        }

        // Example: containerId "c1", depth 2, withSchema true gives a body such as
        // {"containerId":"c1","withSchema":1,"depth":2}, which is encoded into the URL.
        String body = CMEManager.buildStructureBody(containerId, depth, withSchema);
        String endpoint = CMEManager.getStructureUrl(body);
        errorCheckAPI(endpoint, body);

        try {

            List<PwStructure> structureList = new ArrayList<PwStructure>();
            String response = ServerUtilities.get(context, endpoint, body);
            PwLog.p(TAG, "Server Request Response: " + response);
            if (response != null) {

                JSONObject json = new JSONObject(response);
                // Accepts data as either a single object or an array, and returns null when it is
                // neither, which skips to the failure exception.
                JSONArray jsonStructures = convertResponseDataToJSONArray(json);

                if (jsonStructures != null) {
                    int size = jsonStructures.length();

                    for (int i = 0; i < size; i++) {
                        JSONObject jsonStructure = jsonStructures.getJSONObject(i);
                        PwStructure structure = new PwStructure(jsonStructure);
                        if (structure != null) {
                            // Each top-level structure is added before its descendants, so a root
                            // A with children B (which has child C) and D yields the order A, B,
                            // C, D.
                            structureList.add(structure);
                            addChildStructures(structure, structureList);
                        }
                    }

                    // An empty data array leaves the list empty and falls through to the failure
                    // exception.
                    if (!structureList.isEmpty()) {
                        PwStructures structures = new PwStructures();
                        structures.setServerResponse(response);
                        structures.setStructures(structureList);

                        return structures;

                    }
                }
            }

            throw new PwException("Request response failed.");

        }
        catch (Exception e) {
            throw new PwException(e);
        }
    }

    // Add childStructures into the list of Structure
    private void addChildStructures(PwStructure structure, List<PwStructure> structureList) {

        // Recursion walks the tree depth first, parent before children, adding to the same list in
        // place; a null child list ends that branch.
        if (structure.getChildrenStructures() != null) {
            for (PwStructure s : structure.getChildrenStructures()) {
                structureList.add(s);
                addChildStructures(s, structureList);
            }
        }
    }

    /**
     * Fetches one structure by numeric id, sending the same containerId, depth and withSchema
     * query that getStructures sends.
     */
    public PwStructure getStructure(Context context, int structureId, String containerId, int depth, boolean withSchema)
            throws PwException {

        if (context == null) {
            Exception e = new IllegalArgumentException("Invalid argument(s). The context cannot be null.");
            throw new PwException(e);
        }

        // A null or empty containerId makes this body null, so errorCheckAPI throws even though
        // the context check passed.
        String body = CMEManager.buildStructureBody(containerId, depth, withSchema);
        String endpoint = CMEManager.getStructureUrl(structureId, body);
        errorCheckAPI(endpoint, body);

        try {

            String response = ServerUtilities.get(context, endpoint, body);
            PwLog.p(TAG, "Server Request Response: " + response);
            if (response != null) {

                JSONObject jsonResponse = new JSONObject(response);
                // optJSONObject yields null for a missing or array-shaped data member, which leads
                // to the failure exception rather than a JSON error.
                JSONObject jsonStructure = jsonResponse.optJSONObject(KEY_DATA);

                if (jsonStructure != null) {
                    PwStructure structure = new PwStructure(jsonStructure);
                    if (structure != null) {
                        return structure;
                    }
                }
            }

            throw new PwException("Request response failed.");
        }
        catch (Exception e) {
            throw new PwException(e);
        }
    }

    /**
     * Fetches content items of a container, with optional structure and parent filters and paging,
     * and works out whether another page exists.
     */
    public PwContents getContents(Context context, String containerId, int structureId,  String parentId, int limit, int offset)
            throws PwException {

        JSONObject jsonResponse = getContentHelper(context, containerId, structureId,  parentId, null, limit, offset);
        if (jsonResponse == null) {
            PwLog.p(TAG, "getContents json response should not be null.");
            throw new PwException("getContents json response should not be null.");
        }

        /*
         * Sometimes data is list and sometimes it is object, so we need to check
         * and wrap them as a list.
         */
        JSONObject dataSingle = jsonResponse.optJSONObject(KEY_DATA);
        JSONArray dataList = new JSONArray();

        if (dataSingle != null) {
            dataList.put(dataSingle);
        }
        else {
            dataList = jsonResponse.optJSONArray(KEY_DATA);
        }

        // Null only when data is neither an object nor an array.
        if (dataList == null) {
            throw new PwException("Cannot parse content request.");
        }

        JSONObject paginationJson = jsonResponse.optJSONObject(KEY_PAGINATION);
        PwContents contents = new PwContents();
        contents.setContents(dataList);
        // The stored server response is the parsed JSON serialised again, not the raw reply text.
        contents.setServerResponse(jsonResponse.toString());

        if (paginationJson == null) {
            contents.setHasNext(false);
        }
        else {
            PwPagination pagination = new PwPagination(paginationJson);
            contents.setPagination(pagination);
            // Example: currentPage 2 with totalPages 5 sets hasNext true; page 5 of 5, or any page
            // past the total, sets it false.
            int currentPage = pagination.getCurrentPage();
            int totalPages = pagination.getTotalPages();
            if (currentPage < totalPages) {
                contents.setHasNext(true);
            }
            else {
                contents.setHasNext(false);
            }
        }

        return contents;
    }

    /**
     * Convenience overload: structureId -1 tells buildContentBody to leave structureId out of the
     * query.
     */
    public PwContents getContents(Context context, String containerId, String parentId, int limit, int offset)
            throws PwException {

        return getContents(context, containerId, -1, parentId, limit, offset);
    }

    /**
     * Convenience overload: the null parentId is left out of the query.
     */
    public PwContents getContents(Context context, int structureId, String containerId, int limit, int offset)
            throws PwException {

        return getContents(context, containerId, structureId, null, limit, offset);
    }

    /**
     * Fetches a single item at content/<contentId>; -1 for structureId, limit and offset drops
     * those from the query, leaving only containerId.
     */
    public JSONObject getContent(Context context, String containerId, String contentId)
            throws PwException {

        return getContentHelper(context, containerId, -1, null, contentId, -1, -1);
    }

    /**
     * Same request as above, but adds the structureId filter unless it is -1.
     */
    public JSONObject getContent(Context context, String containerId, String contentId, int structureId)
            throws PwException {

        return getContentHelper(context, containerId, structureId, null, contentId, -1, -1);
    }

    // Since "/content" and "/content/contentId" end-point can both retrieve a single
    // or multiple content items, then the private method getContentHelper is created
    // to help push out a centralized method.
    private JSONObject getContentHelper(Context context, String containerId, int structureId,
            String parentId, String contentId, int limit, int offset)
            throws PwException {

        if ((context == null) || (containerId == null || containerId.length() <= 0)) {
            Exception e = new IllegalArgumentException("Invalid argument(s). The context and containerId cannot be null or empty.");
            throw new PwException(e);
        }

        // containerId is always in the body; parentId, structureId, limit and offset appear only
        // when set, with an empty parentId or -1 meaning unset.
        String body = CMEManager.buildContentBody(containerId, parentId, structureId, limit, offset);

        String endpoint;
        // A null contentId targets the collection path content; otherwise the id is appended as a
        // path segment, with the same encoded query in both cases.
        if (contentId == null) {
            endpoint = CMEManager.getContentUrl(body);
        }
        else {
            endpoint = CMEManager.getContentUrl(contentId, body);
        }
        errorCheckAPI(endpoint, body);

        try {

            String response = ServerUtilities.get(context, endpoint, body);
            PwLog.p(TAG, "Server Request Response: " + response);
            if (response != null) {
                // Returns the whole reply, leaving the extraction of data and pagination to the
                // caller.
                return new JSONObject(response);
            }

            throw new PwException("Request response failed.");
        }
        catch (Exception e) {
            // Logs endpoint and body at error level before wrapping, in addition to the request
            // logging already done in errorCheckAPI.
            PwLog.e(TAG, "Server Request Endpoint: " + endpoint);
            PwLog.e(TAG, "Server Request Body: " + body);
            throw new PwException(e);
        }
    }

    /**
     * Posts a new item; getContentUrl(null) gives <base>/content with no query, and the body is
     * handed to ServerUtilities.post instead of being encoded into the URL.
     */
    public void addContent(Context context, String containerId, int structureId,
            String parentId, JSONObject data)
            throws PwException {

        if ((context == null) || (data == null || containerId == null || containerId.length() == 0)) {
            Exception e = new IllegalArgumentException("Invalid argument(s). The context and JSON data cannot be null.");
            throw new PwException(e);
        }

        String endpoint = CMEManager.getContentUrl(null);
        // structureId is always written, even when -1; parentId only when non-empty; data is
        // nested under "data". A null result makes errorCheckAPI throw.
        String body = CMEManager.addContentBody(containerId, structureId, parentId, data);
        errorCheckAPI(endpoint, body);

        try {
            ServerUtilities.post(context, endpoint, body, false);
        }
        catch (Exception e) {
            throw new PwException(e);
        }
    }

    public void addContent(Context context, String containerId, int structureId, JSONObject data)
            throws PwException {

        // Delegates with a null parentId, so no parent is written into the body.
        addContent(context, containerId, structureId, null, data);
    }

    /**
     * Sends a PUT to content/<contentId> carrying structureId and the new data, without a
     * parentId.
     */
    public void updateContent(Context context, String contentId, JSONObject newContent, int structureId)
            throws PwException {

        if (context == null) {
            Exception e = new IllegalArgumentException("Invalid argument(s). The context cannot be null.");
            throw new PwException(e);
        }
        // A null newContent omits data but still sends structureId; a serialisation failure
        // returns null, which errorCheckAPI rejects.
        String body = CMEManager.updateContentBody(null, newContent, structureId);
        // The null body keeps the URL free of a query string; a null or empty contentId drops the
        // id segment, leaving <base>/content.
        String endpoint = CMEManager.getContentUrl(contentId, null);
        errorCheckAPI(endpoint, body);

        try {
            ServerUtilities.put(context, endpoint, body, false);
        }
        catch (Exception e) {
            throw new PwException(e);
        }
    }

    /**
     * Same PUT as the other updateContent, but also sends parentId when it is non-empty.
     */
    public void updateContent(Context context, int structureId, String contentId, String parentId, JSONObject newContent)
            throws PwException {

        if (context == null) {
            Exception e = new IllegalArgumentException("Invalid argument(s). The context cannot be null.");
            throw new PwException(e);
        }
        String body = CMEManager.updateContentBody(parentId, newContent, structureId);
        String endpoint = CMEManager.getContentUrl(contentId, null);
        errorCheckAPI(endpoint, body);

        try {
            ServerUtilities.put(context, endpoint, body, false);
        }
        catch (Exception e) {
            throw new PwException(e);
        }
    }

    public void deleteContent(Context context, String contentId, boolean traverse) throws PwException {

        if (context == null) {
            Exception e = new IllegalArgumentException("Invalid argument(s). The context cannot be null.");
            throw new PwException(e);
        }
        // traverse true gives {"traverse":1}; false gives the empty object {}, which is still
        // non-empty text and so is encoded into the URL.
        String body = CMEManager.buildContentBody(traverse);
        // false keeps the plain content/<contentId> path before the encoded query; the same body
        // string is also passed to ServerUtilities.delete.
        String endpoint = CMEManager.deleteContentUrl(contentId, body, false);
        errorCheckAPI(endpoint, body);

        try {
            ServerUtilities.delete(context, endpoint, body, false);
            
        }
        catch (Exception e) {
            throw new PwException(e);
        }
    }

    /**
     * Deletes the children of an item at content/<contentId>/children with no query; for contentId
     * 42 the path is <base>/content/42/children.
     */
    public void deleteContentAllChildren(Context context, String contentId) throws PwException {

        if (context == null) {
            Exception e = new IllegalArgumentException("Invalid argument(s). The context cannot be null.");
            throw new PwException(e);
        }
        
        String endpoint = CMEManager.deleteContentUrl(contentId, null, true);
        // The body is passed as "" so the null-body check in errorCheckAPI passes.
        errorCheckAPI(endpoint, "");
        
        if (endpoint == null || endpoint.length() == 0) {
            PwLog.e(TAG, "API request fails. End-point is null or empty");
            throw new PwException("Cannot get API request info.");
        }

        try {
            ServerUtilities.delete(context, endpoint, "", false);
        }
        catch (Exception e) {
            throw new PwException(e);
        }

    }
    
    //======================== Helper === ===============================//
    
    private JSONArray convertResponseDataToJSONArray(JSONObject json) {
        
        JSONArray jArray = null;
        
        if (json == null) {
            return null;
        }
        
        // An object is wrapped in a one-element array and an array is returned as is; missing or
        // other-typed data, like a null json, gives null.
        JSONObject optJsonObj = json.optJSONObject(KEY_DATA);
        JSONArray optJsonArray = json.optJSONArray(KEY_DATA);
        
        if (optJsonObj != null) {
            jArray = new JSONArray();
            jArray.put(optJsonObj);
        } else if (optJsonArray != null){
            jArray = optJsonArray;
        }
        
        return jArray;
    }
    
    private void errorCheckAPI(String endpoint, String body) throws PwException {
        
        // Logs before validating, so rejected requests also appear in the log.
        PwLog.p(TAG, "Server Request Endpoint: " + endpoint);
        PwLog.p(TAG, "Server Request Body: " + body);
        
        // An empty body is accepted because requests without parameters pass ""; a null body
        // arises when a CMEManager builder returns null.
        if (endpoint == null || endpoint.length() == 0 || body == null) {
            PwLog.e(TAG, "API request fails. End-point/Body is null or empty");
            throw new PwException("Cannot get API request info.");
        }
    }

}
