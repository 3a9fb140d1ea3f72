/*
 * Robolectric tests that drive CMEImp against a local MockWebServer. Each test queues a canned
 * reply with answer, calls one CMEImp method, then checks both the returned value and the request
 * that went out. setUp starts a fresh server for every test and points the static Config.BASE_URL
 * at it. Requests are taken back in the order they were sent: reads through query, which splits
 * off and URL-decodes the query string, and writes through payload, which parses the JSON body.
 */
package com.dorvofen.cme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvofen.cme.models.PwContents;
import com.dorvofen.cme.models.PwStructure;
import com.dorvofen.core.exceptions.PwException;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CMEImpTest {

    private final CMEImp cme = new CMEImp();
    private MockWebServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        Config.BASE_URL = server.url("").toString().replaceAll("/$", "");
        // The CMEImp methods require a Context, and Robolectric supplies one; no test inspects it.
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down after each test means no queued reply or unread request carries over into
        // the next test's server.
        server.shutdown();
    }

    private void answer(String body) {
        // A MockResponse defaults to status 200, so answer only ever queues a success; error
        // replies are queued directly where needed.
        server.enqueue(new MockResponse().setBody(body));
    }

    /** Checks the method and path of the next request, and returns its decoded query, or null. */
    private String query(String method, String path) throws Exception {
        // takeRequest returns the oldest request not yet taken, so a test must take requests in
        // the order it sent them.
        RecordedRequest request = server.takeRequest();
        assertEquals(method, request.getMethod());
        // The limit of 2 splits only at the first "?", so a "?" inside the query stays part of it.
        // A path with no "?" yields one part, and the method returns null.
        String[] parts = request.getPath().split("\\?", 2);
        assertEquals(path, parts[0]);
        return parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : null;
    }

    private JSONObject payload(String method, String path) throws Exception {
        RecordedRequest request = server.takeRequest();
        // Method and full path are compared as one string, so a write that also carried a query
        // would fail here. The body must be a single UTF-8 JSON object.
        assertEquals(method + " " + path, request.getMethod() + " " + request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    /**
     * Keeps list order, so List.toString lets a test assert order directly, e.g. "[a, a1]".
     */
    private static List<String> names(List<PwStructure> structures) {
        List<String> names = new ArrayList<String>();
        for (PwStructure structure : structures) {
            names.add(structure.getName());
        }
        return names;
    }

    @Test
    public void getContainers() throws Exception {
        answer("{\"data\":[{\"id\":\"c1\",\"name\":\"News\"},{\"id\":\"c2\",\"name\":\"Blog\"}]}");
        // Index 1 depends on the list keeping the order of the "data" array: c1 News, then c2
        // Blog.
        assertEquals("Blog", cme.getContainers(context).getContainers().get(1).getName());
        // Null means the request had no "?" at all, which shows an argument-less call sends no
        // query.
        assertNull(query("GET", "/containers"));
    }

    @Test
    public void getContainer() throws Exception {
        answer("{\"data\":{\"id\":\"c1\",\"name\":\"News\"}}");
        assertEquals("News", cme.getContainer(context, "c1").getName());
        assertNull(query("GET", "/containers/c1"));
    }

    @Test
    public void getSchemas() throws Exception {
        answer("{\"data\":[{\"id\":\"s2\",\"name\":\"Page\"}]}");
        assertEquals("s2", cme.getSchemas(context, 1, 1).getSchemas().get(0).getId());
        // Both sides go through JSONObject.toString, so the expected text takes the key order
        // JSONObject produces for these keys, and the decoded query must match it exactly.
        assertEquals(new JSONObject("{\"limit\":1,\"offset\":1}").toString(), query("GET", "/schemas"));
    }

    @Test
    public void getSchema() throws Exception {
        answer("{\"data\":{\"id\":\"s1\",\"name\":\"Article\"}}");
        assertEquals("Article", cme.getSchema(context, "s1").getName());
        assertNull(query("GET", "/schemas/s1"));
    }

    @Test
    public void getStructuresIsFlatAndDepthFirst() throws Exception {
        // The tree is a(1) with children a1(2), which holds a1x(3), and a2(4), then b(5) at the
        // top. A depth-first preorder walk gives a, a1, a1x, a2, b, whereas breadth-first would
        // put b right after a.
        answer("{\"data\":[{\"id\":1,\"name\":\"a\",\"children\":[{\"id\":2,\"name\":\"a1\",\"children\":"
                + "[{\"id\":3,\"name\":\"a1x\"}]},{\"id\":4,\"name\":\"a2\"}]},{\"id\":5,\"name\":\"b\"}]}");
        List<PwStructure> structures = cme.getStructures(context, "c1", 2, true).getStructures();
        assertEquals("[a, a1, a1x, a2, b]", names(structures).toString());
        // The query is parsed rather than compared as text, so only these three keys are checked
        // and key order does not matter.
        JSONObject sent = new JSONObject(query("GET", "/structure"));
        assertEquals("c1", sent.getString("containerId"));
        // The boolean true travels as the number 1, not as JSON true.
        assertEquals(1, sent.getInt("withSchema"));
        assertEquals(2, sent.getInt("depth"));
    }

    @Test
    public void getStructure() throws Exception {
        answer("{\"data\":{\"id\":7,\"name\":\"Sections\",\"children\":[{\"id\":8,\"name\":\"Sports\"}]}}");
        PwStructure structure = cme.getStructure(context, 7, "c1", 1, false);
        // The reply has one child, so the list is non-null here; a leaf would return null.
        assertEquals("Sports", structure.getChildrenStructures().get(0).getName());
        JSONObject sent = new JSONObject(query("GET", "/structure/7"));
        // false travels as 0, and the structure id 7 goes into the path rather than the query.
        assertEquals(0, sent.getInt("withSchema"));
    }

    @Test
    public void getContents() throws Exception {
        // currentPage 2 is below totalPages 3, so hasNext must come out true.
        answer("{\"data\":[{\"id\":\"i3\"}],\"pagination\":{\"currentPage\":2,\"totalPages\":3}}");
        PwContents contents = cme.getContents(context, "c1", 4, "p1", 1, 1);
        assertEquals("i3", contents.getContents().getJSONObject(0).getString("id"));
        assertTrue(contents.hasNext());
        // The exact text also pins down that the parent id is sent and that limit 1 and offset 1
        // travel as numbers.
        assertEquals(new JSONObject("{\"containerId\":\"c1\",\"parentId\":\"p1\",\"structureId\":4,\"limit\":1,\"offset\":1}").toString(),
                query("GET", "/content"));
    }

    @Test
    public void getContent() throws Exception {
        answer("{\"data\":{\"id\":\"i1\",\"data\":{\"title\":\"Hi\"}}}");
        JSONObject item = cme.getContent(context, "c1", "i1", 4);
        // The whole response object comes back, so the item sits under the outer "data" and its
        // fields under the item's own "data", hence two steps.
        assertEquals("Hi", item.getJSONObject("data").getJSONObject("data").getString("title"));
        // The literal fixes the key order and shows that no paging keys are sent for a single
        // item.
        assertEquals("{\"containerId\":\"c1\",\"structureId\":4}", query("GET", "/content/i1"));
    }

    @Test
    public void addContent() throws Exception {
        answer("{\"data\":{\"id\":\"i2\"}}");
        // The item's fields travel nested under "data" in the payload, beside the ids, as the
        // assertions below show.
        cme.addContent(context, "c1", 4, "i1", new JSONObject("{\"title\":\"Hi\"}"));
        JSONObject sent = payload("POST", "/content");
        assertEquals("c1", sent.getString("containerId"));
        assertEquals(4, sent.getInt("structureId"));
        assertEquals("i1", sent.getString("parentId"));
        assertEquals("Hi", sent.getJSONObject("data").getString("title"));
    }

    @Test
    public void updateContent() throws Exception {
        answer("{\"data\":{\"id\":\"i2\"}}");
        // The argument order differs from addContent (structure id, item id, parent id, data), and
        // the item id ends up in the path.
        cme.updateContent(context, 4, "i2", "i1", new JSONObject("{\"title\":\"Bye\"}"));
        JSONObject sent = payload("PUT", "/content/i2");
        assertEquals("i1", sent.getString("parentId"));
        assertEquals(4, sent.getInt("structureId"));
        assertEquals("Bye", sent.getJSONObject("data").getString("title"));
    }

    @Test
    public void deleteContent() throws Exception {
        // An empty object is enough because only the outgoing request is checked.
        answer("{}");
        cme.deleteContent(context, "i1", true);
        // A DELETE carries its flag in the query, with true sent as traverse 1.
        assertEquals("{\"traverse\":1}", query("DELETE", "/content/i1"));
    }

    @Test
    public void deleteContentAllChildren() throws Exception {
        answer("{}");
        cme.deleteContentAllChildren(context, "i1");
        // No query is sent; the "/children" suffix on the path alone selects the children.
        assertNull(query("DELETE", "/content/i1/children"));
    }

    @Test
    public void badArgumentsSendNoRequest() {
        JSONObject data = new JSONObject();
        assertThrows(PwException.class, () -> cme.getContainers(null));
        assertThrows(PwException.class, () -> cme.getContainer(context, ""));
        assertThrows(PwException.class, () -> cme.getSchema(context, null));
        assertThrows(PwException.class, () -> cme.getStructure(context, 7, null, 1, false));
        assertThrows(PwException.class, () -> cme.getContents(context, "", "p1", 1, 0));
        assertThrows(PwException.class, () -> cme.getContent(context, null, "i1"));
        assertThrows(PwException.class, () -> cme.addContent(context, "c1", 4, null));
        assertThrows(PwException.class, () -> cme.updateContent(null, "i1", data, 4));
        assertThrows(PwException.class, () -> cme.deleteContent(null, "i1", false));
        // getStructures alone throws this unwrapped
        assertThrows(IllegalArgumentException.class, () -> cme.getStructures(context, "", 1, false));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void getContainersFailsOnEmptyData() {
        // An empty "data" array counts as a failure, not an empty list, and it fails only after
        // the request went out, as the count of 1 shows.
        answer("{\"data\":[]}");
        assertThrows(PwException.class, () -> cme.getContainers(context));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void singleDataObjectIsWrappedAsList() throws Exception {
        // A lone object under "data" is wrapped as a one-element list, and its children are still
        // flattened after it: a, then a1.
        answer("{\"data\":{\"id\":1,\"name\":\"a\",\"children\":[{\"id\":2,\"name\":\"a1\"}]}}");
        assertEquals("[a, a1]", names(cme.getStructures(context, "c1", 1, false).getStructures()).toString());

        answer("{\"data\":{\"id\":\"i1\"}}");
        // This overload takes the structure id before the container id and no parent, and -1 for
        // limit and offset leaves both out of the query, as the literal below shows.
        PwContents contents = cme.getContents(context, 4, "c1", -1, -1);
        assertEquals(1, contents.getContents().length());
        // The getStructures request is taken and ignored so that the next take returns the
        // contents request.
        query("GET", "/structure");
        assertEquals("{\"containerId\":\"c1\",\"structureId\":4}", query("GET", "/content"));
    }

    @Test
    public void hasNextOnlyBeforeTheLastPage() throws Exception {
        // Page 3 of 3 is the last one, so hasNext is false.
        answer("{\"data\":[],\"pagination\":{\"currentPage\":3,\"totalPages\":3}}");
        assertFalse(cme.getContents(context, "c1", null, 1, 2).hasNext());

        answer("{\"data\":[]}");
        PwContents contents = cme.getContents(context, "c1", null, -1, -1);
        assertFalse(contents.hasNext());
        // Without a "pagination" object, hasNext stays false and the pagination is null, not
        // zeros.
        assertNull(contents.getPagination());
    }

    @Test
    public void errorStatusEndsInPwException() {
        // A 404 makes the request throw IOException, and the assertion shows the caller sees it as
        // PwException.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{}"));
        assertThrows(PwException.class, () -> cme.getSchema(context, "nope"));
        // a write that the server refused fails too
        server.enqueue(new MockResponse().setResponseCode(400));
        // An empty JSONObject is not null, so it passes the argument check and the request goes
        // out; the queued 400 is what fails it.
        assertThrows(PwException.class, () -> cme.addContent(context, "c1", 4, new JSONObject()));
    }
}
