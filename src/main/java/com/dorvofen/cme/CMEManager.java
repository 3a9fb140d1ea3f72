/*
 * Builds endpoint URLs and JSON parameter strings for the content-management API. Each URL comes
 * from getUrl, which joins the base URL, a resource name, an optional id segment and, when a body
 * is given, the whole body URL-encoded as the query string. Body builders return a JSON string, or
 * null ("" for schemas) when required input is missing or serialisation fails. Callers pass that
 * result to a URL getter and to the request. In buildContentBody and buildSchemasBody, -1 marks an
 * unset numeric parameter.
 */
package com.dorvofen.cme;

import com.dorvofen.core.PwLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to get request url with CME end-points, and to build request body. 
 */
final class CMEManager {

    private static final String TAG = "CMEManager";
    
    /**
     * Resource names, each appended after the base URL as the first path segment.
     */
    private static final String URL_CONTAINERS = "containers";
    private static final String URL_SCHEMAS = "schemas";
    private static final String URL_STRUCTURE = "structure";
    private static final String URL_CONTENT = "content";

    /**
     * Keys used inside the JSON bodies built below.
     */
    private static final String PARAM_CONTAINER_ID = "containerId";
    private static final String PARAM_STRUCTURE_ID = "structureId";
    private static final String PARAM_PARENT_ID = "parentId";
    private static final String PARAM_SCHEMA_ID = "schemaId";
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_OFFSET = "offset";
    private static final String PARAM_DEPTH = "depth";
    private static final String PARAM_WITH_SCHEMA = "withSchema";

    private static final String PARAM_DATA = "data";

    public static String getContainersUrl(String body) {
        return getUrl(URL_CONTAINERS, null, body);
    }

    public static String getContainerUrl(String id, String body) {
        return getUrl(URL_CONTAINERS, id, body);
    }

    public static String getSchemasUrl(String body) {
        return getUrl(URL_SCHEMAS, null, body);
    }

    public static String getSchemasUrl(String id, String body) {
        return getUrl(URL_SCHEMAS, id, body);
    }

    public static String getStructureUrl(String body) {
        return getUrl(URL_STRUCTURE, null, body);
    }

    /**
     * The numeric id is turned into text, so any int, including -1, produces an id segment.
     */
    public static String getStructureUrl(int id, String body) {
        return getUrl(URL_STRUCTURE, Integer.toString(id), body);
    }

    public static String getContentUrl(String body) {
        return getUrl(URL_CONTENT, null, body);
    }

    public static String getContentUrl(String id, String body) {
        return getUrl(URL_CONTENT, id, body);
    }

    public static String buildStructureBody(String containerId, int depth, boolean withSchema) {

        // containerId is required; the null returned here makes the callers' errorCheckAPI throw.
        if (containerId == null || containerId.length() == 0) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put(PARAM_CONTAINER_ID, containerId);
            // withSchema is sent as 1 or 0, not as a JSON boolean.
            json.put(PARAM_WITH_SCHEMA, withSchema ? 1 : 0);
            json.put(PARAM_DEPTH, depth);
            return json.toString();
        }
        catch (JSONException e) {
            return null;
        }
    }

    public static String buildContentBody(String containerId, String parentId, int structureId, int limit, int offset) {

        if (containerId == null || containerId.length() == 0) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put(PARAM_CONTAINER_ID, containerId);
        }
        catch (JSONException e) {
            return null;
        }

        try {
            if (parentId != null && parentId.length() > 0) {
                json.put(PARAM_PARENT_ID, parentId);
            }
            // -1 is the unset marker for structureId, limit and offset, so 0 is still sent; for
            // example limit 0 puts "limit":0 in the body.
            if (structureId != -1) {
                json.put(PARAM_STRUCTURE_ID, structureId);
            }
            if (limit != -1) {
                json.put(PARAM_LIMIT, limit);
            }
            if (offset != -1) {
                json.put(PARAM_OFFSET, offset);
            }

            return json.toString();
        }
        catch (JSONException e) {
            PwLog.e(TAG, "Failed to build Content body.");
            return null;
        }
    }

    public static String buildSchemasBody(int limit, int offset) {

        // With both unset the result is "" rather than null, so the URL gets no query; limit 5
        // alone gives {"limit":5}.
        if (limit == -1 && offset == -1) {
            return "";
        }
        JSONObject json = new JSONObject();
        try {

            if (limit != -1) {
                json.put(PARAM_LIMIT, limit);
            }
            if (offset != -1) {
                json.put(PARAM_OFFSET, offset);
            }

            return json.toString();
        }
        catch (JSONException e) {
            PwLog.e(TAG, "Failed to build Schema body.");
            return "";
        }
    }

    public static String buildContentBody(boolean traverse) {
        JSONObject json = new JSONObject();
        try {
            // With traverse false the result is "{}", not null or empty.
            if (traverse) {
                json.put("traverse", traverse ? 1 : 0);
            }
            return json.toString();
        }
        catch (JSONException e) {
            return null;
        }
    }

    public static String deleteContentUrl(String contentId, String body, boolean deleteAll) {

        if (deleteAll) {
            // Turns the id into a longer path, so 42 becomes 42/children and getUrl produces
            // content/42/children.
            contentId += "/children";
        }
        return getUrl(URL_CONTENT, contentId, body);
    }

    public static String addContentBody(String containerId, int structureId, String parentId, JSONObject data) {

        // Unlike the other builders, structureId is written unconditionally below, even when it is
        // -1.
        if (data == null || containerId == null || containerId.length() == 0) {
            PwLog.d(TAG, "Return null, cannot addContentBody because required fields are null or empty.");
            return null;
        }
        JSONObject json = new JSONObject();

        try {
            json.put(PARAM_CONTAINER_ID, containerId);
            json.put(PARAM_STRUCTURE_ID, structureId);

            if (parentId != null && parentId.length() > 0) {
                json.put(PARAM_PARENT_ID, parentId);
            }

            json.put(PARAM_DATA, data);
            return json.toString();
        }
        catch (JSONException e) {
            return null;
        }
    }

    public static String updateContentBody(String parentId, JSONObject data, int structureId) {

        // No field is required; with every input absent it still produces a body holding
        // structureId.
        JSONObject json = new JSONObject();
        try {
            if (parentId != null && parentId.length() > 0) {
                json.put(PARAM_PARENT_ID, parentId);
            }
            json.put(PARAM_STRUCTURE_ID, structureId);
            if (data != null) {
                json.put(PARAM_DATA, data);
            }

            return json.toString();
        }
        catch (JSONException e) {
            return null;
        }
    }

    private static String getUrl(String api, String id, String body) {

        if (api == null || api.length() == 0) {
            return null;
        }

        // Example: api "schemas", id "7", body {"limit":5} gives
        // <BASE_URL>/schemas/7?%7B%22limit%22%3A5%7D.
        String endPoint = Config.BASE_URL + "/" + api;

        if (id != null && id.length() > 0) {
            endPoint += "/" + id;
        }

        // An empty body, like a null one, adds no query string.
        if (body != null && body.length() > 0) {

            try {
                String bodyEncoded = URLEncoder.encode(body, "UTF-8");
                endPoint += "?" + bodyEncoded;
            }
            catch (UnsupportedEncodingException unsupportedEncoding) {
                PwLog.d(TAG, "Cannot encode URL with keys/values");
                // A failed encoding returns null, which errorCheckAPI then rejects.
                return null;
            }
        }

        return endPoint;

    }
}
