/*
 * Exercises the subproject and component hierarchy REST resources, virtual projects and
 * components, and the subprojectsOf and subcomponentsOf JQL functions. It also covers the
 * listeners that clean the trees and the permission, licence and name rules around them. Tests
 * change shared state in the in-memory Jira, so each write that would outlive a test registers its
 * delete path with undo, and tidy replays those deletes after every test. Tree replies are read
 * with Gson: the first array element is the root node, and child reaches its children by index.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.jira.InMemoryJira;
import standin.upm.Licences;

/**
 * Jobs 19-22 and 32: subproject and component hierarchies, virtual projects and components, the subprojectsOf and
 * subcomponentsOf JQL functions, and the listeners that clean the hierarchies. Seed: APP 10000 (Backend 10000,
 * Frontend 10001, Database 10002), LIB 10001 (Core 10003, Utils 10004).
 */
public class HierarchyJobsTest extends PluginTestSupport {
    /**
     * Delete paths to run after the current test; JUnit creates a new instance per test, so the
     * list starts empty each time.
     */
    private final List<String> cleanup = new ArrayList<>();

    @Before
    public void licence() { Licences.setLicensedForTest(true); }

    /**
     * The licence is turned on first because the deletes need it, then off again so the next test
     * starts from the same state. Replies are not checked, so a path the test already removed
     * itself does no harm.
     */
    @After
    public void tidy() {
        Licences.setLicensedForTest(true);
        for (String path : cleanup) delete(path);
        Licences.setLicensedForTest(false);
    }

    /** Undone after the test, newest first. */
    private void undo(String deletePath) { cleanup.add(0, deletePath); }

    // ------------------------------------------------------------------ one test per job

    @Test
    public void job19_subprojectHierarchyAddListCountAndRemove() {
        // addInfo(-1, -1, 10000) places APP under the root, and LIB then goes under APP. Only
        // APP's entry is undone: removing it is expected to take LIB along, as the delete reply
        // lists LIB.
        assertEquals(204, post("subprojects", addInfo(-1, -1, 10000)).status);
        assertEquals(204, post("subprojects", addInfo(10000, -1, 10001)).status);
        undo("subprojects/10000");

        JsonObject all = array(get("subprojects")).get(0).getAsJsonObject();
        JsonObject app = child(all, 0);
        assertEquals("APP", app.get("projectKey").getAsString());
        assertEquals("LIB", child(app, 0).get("projectKey").getAsString());

        // Asking for one project returns its own node with its children below it.
        JsonObject of = array(get("subprojects/10000")).get(0).getAsJsonObject();
        assertEquals(10000, of.get("projectId").getAsLong());
        assertEquals(1, of.getAsJsonArray("children").size());

        // unresolved: APP-2, APP-3, APP-4 and LIB-2, LIB-3
        JsonObject counted = array(get("subprojects/10000/search?query=" + enc("resolution is EMPTY"))).get(0).getAsJsonObject();
        // APP's count of 5 includes LIB's 2, so a node's counts cover its whole subtree.
        assertEquals("[5]", counted.get("issueCounts").toString());
        assertEquals("[2]", child(counted, 0).get("issueCounts").toString());
        assertEquals("Administrator", counted.get("leadDisplayName").getAsString());

        Reply removed = delete("subprojects/10000");
        assertEquals(removed.toString(), 200, removed.status);
        assertTrue(removed.body, removed.body.contains("\"projectKey\":\"LIB\""));
        assertEquals(0, array(get("subprojects")).get(0).getAsJsonObject().getAsJsonArray("children").size());
    }

    @Test
    public void job20_realAndVirtualProjectsListCreateRenameDelete() {
        Reply real = get("subprojects/realProjects");
        assertTrue(real.body, real.body.contains("\"key\":\"APP\"") && real.body.contains("\"key\":\"LIB\""));
        post("subprojects", addInfo(-1, -1, 10001));
        undo("subprojects/10001");
        // Once LIB is placed in the tree, realProjects leaves it out by default;
        // filterOutUsedInHierarchy=false lists it again.
        assertFalse(get("subprojects/realProjects").body.contains("\"key\":\"LIB\""));
        assertTrue(get("subprojects/realProjects?filterOutUsedInHierarchy=false").body.contains("\"key\":\"LIB\""));

        Reply created = post("subprojects/virtualProject", "{\"name\":\"Platform\"}");
        assertEquals(created.toString(), 201, created.status);
        int id = json(created).get("id").getAsInt();
        // The 201 reply carries a Location header ending in the new virtual project's subprojects
        // path.
        assertTrue(created.location, created.location.endsWith("/rest/com.jalrivia.jira.mapping/latest/subprojects/" + id));
        assertTrue(get("subprojects/virtualProject").body.contains("\"name\":\"Platform\""));

        assertEquals(200, put("subprojects/virtualProject/" + id, "{\"name\":\"Platform 2\"}").status);
        assertTrue(get("subprojects/virtualProject").body.contains("\"name\":\"Platform 2\""));

        // Placing the virtual project under LIB hides it from the default list, just as with a
        // real project.
        post("subprojects", addInfo(10001, -1, id));
        assertEquals("[]", get("subprojects/virtualProject").body);
        assertTrue(get("subprojects/virtualProject?filterOutUsedInHierarchy=false").body.contains("\"name\":\"Platform 2\""));

        // Deleting it removes it from the unfiltered list as well.
        assertEquals(200, delete("subprojects/virtualProject/" + id).status);
        assertEquals("[]", get("subprojects/virtualProject?filterOutUsedInHierarchy=false").body);
    }

    @Test
    public void job21_componentHierarchyAddCountAndRemoveALink() {
        int services = createVirtualComponent("Services");
        // parentComponentId=-1 puts the component at the top of APP's tree. isVirtual=true marks
        // the id as a virtual component's, and isParentVirtual does the same for the parent in the
        // next call.
        Reply top = post("componentHierarchy?projectKey=APP&parentComponentId=-1&componentId=" + services + "&isVirtual=true", null);
        assertEquals(top.toString(), 200, top.status);
        int topLink = json(top).get("linkId").getAsInt();
        // Only the top link is undone, because removing it removes the whole Services subtree, as
        // the last assertion shows.
        undo("componentHierarchy?linkId=" + topLink);
        Reply sub = post("componentHierarchy?projectKey=APP&parentComponentId=" + services
                + "&isParentVirtual=true&componentId=10000&isVirtual=false", null);
        assertEquals(sub.toString(), 200, sub.status);

        JsonObject root = array(get("componentHierarchy?projectKey=APP")).get(0).getAsJsonObject();
        JsonObject servicesNode = child(root, 0);
        assertEquals("Services", servicesNode.get("name").getAsString());
        assertEquals("Backend", child(servicesNode, 0).get("name").getAsString());

        // unresolved: APP-3 (Backend)
        JsonObject counted = json(get("componentHierarchy/10000/search?query=" + enc("resolution is EMPTY")));
        // The path id here is APP's project id, and the reply is a single object rather than an
        // array. Services' count of 1 comes from Backend below it.
        assertEquals("[1]", child(counted, 0).get("issueCounts").toString());

        Reply removed = delete("componentHierarchy?linkId=" + topLink);
        assertEquals(removed.toString(), 200, removed.status);
        assertEquals("Services", json(removed).get("name").getAsString());
        assertEquals(0, array(get("componentHierarchy?projectKey=APP")).get(0).getAsJsonObject().getAsJsonArray("children").size());
        // The child link went with its parent, so deleting it again gives 404.
        assertEquals(404, delete("componentHierarchy?linkId=" + json(sub).get("linkId").getAsInt()).status);
    }

    @Test
    public void aQueryWithAnOrderByDoesNotFailTheCounts() {
        // An ORDER BY clause in the count query must not break either count endpoint; -1 asks for
        // counts from the root.
        post("subprojects", addInfo(-1, -1, 10000));
        undo("subprojects/10000");
        String query = enc("resolution is EMPTY ORDER BY key");
        Reply projects = get("subprojects/-1/search?query=" + query);
        assertEquals(projects.toString(), 200, projects.status);
        Reply components = get("componentHierarchy/10000/search?query=" + query);
        assertEquals(components.toString(), 200, components.status);
    }

    @Test
    public void job22_virtualComponentsListCreateRenameDelete() {
        // Virtual components are created with query parameters and no body, and the call answers
        // 200 rather than 201.
        Reply created = post("virtualComponent?projectKey=LIB&name=Shared", null);
        assertEquals(created.toString(), 200, created.status);
        int id = json(created).get("id").getAsInt();
        assertTrue(get("virtualComponent?projectKey=LIB").body.contains("\"name\":\"Shared\""));

        Reply renamed = put("virtualComponent/" + id + "?name=Common", null);
        assertEquals("Common", json(renamed).get("name").getAsString());

        assertEquals(200, delete("virtualComponent/" + id).status);
        assertEquals("[]", get("virtualComponent?projectKey=LIB").body);
        // The query-parameter form of delete finds nothing once the component is gone.
        assertEquals(404, delete("virtualComponent?componentId=" + id).status);
    }

    @Test
    public void job32_subcomponentsOfAndSubprojectsOfThroughTheSearch() {
        int services = createVirtualComponent("Services");
        // Services sits at the top of APP's tree with Frontend (10001) below it.
        int link = json(post("componentHierarchy?projectKey=APP&parentComponentId=-1&componentId=" + services + "&isVirtual=true", null)).get("linkId").getAsInt();
        undo("componentHierarchy?linkId=" + link);
        post("componentHierarchy?projectKey=APP&parentComponentId=" + services + "&isParentVirtual=true&componentId=10001&isVirtual=false", null);
        // subcomponentsOf accepts a name or an id and includes the components below the named one.
        // With false as second argument only the named component's own issues count: Services
        // holds none itself and gives nothing, while Backend gives APP-1 and APP-3.
        assertEquals("[APP-2, APP-4]", keys("component in subcomponentsOf(Services)"));
        assertEquals("[APP-2, APP-4]", keys("component in subcomponentsOf(" + services + ")"));
        assertEquals("[]", keys("component in subcomponentsOf(Services, false)"));
        assertEquals("[APP-1, APP-3]", keys("component in subcomponentsOf(Backend, false)"));

        int platform = json(post("subprojects/virtualProject", "{\"name\":\"Platform\"}")).get("id").getAsInt();
        // Undo for the virtual project is registered before its hierarchy entry, so tidy, running
        // newest first, deletes the entry first.
        undo("subprojects/virtualProject/" + platform);
        post("subprojects", addInfo(-1, -1, platform));
        undo("subprojects/" + platform);
        post("subprojects", addInfo(platform, -1, 10001));
        // subprojectsOf resolves its argument as a virtual project name, a project key, a project
        // name or an id. Each form finds LIB's issues, including LIB's own when LIB itself is
        // named.
        assertEquals("[LIB-1, LIB-2, LIB-3]", keys("project in subprojectsOf(Platform)"));
        assertEquals("[LIB-1, LIB-2, LIB-3]", keys("project in subprojectsOf(LIB)"));
        assertEquals("[LIB-1, LIB-2, LIB-3]", keys("project in subprojectsOf(Library)"));
        assertEquals("[LIB-1, LIB-2, LIB-3]", keys("project in subprojectsOf(10001)"));
    }

    // ------------------------------------------------------------------ listeners

    @Test
    public void deletingAComponentOrAProjectCleansTheHierarchies() {
        // Builds a throwaway project TMP with one real component, a virtual group holding it, and
        // a hierarchy with TMP above LIB. Nothing here is registered for undo.
        long projectId = InMemoryJira.store().createProject("TMP", "Temporary", "admin", null).getId();
        long component = InMemoryJira.store().create("Parts", null, null, 0, projectId).getId();
        int virtual = json(post("virtualComponent?projectKey=TMP&name=Group", null)).get("id").getAsInt();
        post("componentHierarchy?projectKey=TMP&parentComponentId=-1&componentId=" + virtual + "&isVirtual=true", null);
        int partsLink = json(post("componentHierarchy?projectKey=TMP&parentComponentId=" + virtual
                + "&isParentVirtual=true&componentId=" + component, null)).get("linkId").getAsInt();
        post("subprojects", addInfo(-1, -1, projectId));
        post("subprojects", addInfo(projectId, -1, 10001));

        // Deleting the real component is expected to drop its link, so deleting that link
        // afterwards finds nothing.
        InMemoryJira.store().deleteComponent(component);
        assertEquals(404, delete("componentHierarchy?linkId=" + partsLink).status);

        InMemoryJira.store().deleteProject(projectId);
        // Once TMP is deleted, the first node returned for LIB's subtree has projectId -1 instead
        // of TMP's id, and TMP's virtual component is gone.
        assertEquals(-1, array(get("subprojects/10001")).get(0).getAsJsonObject().get("projectId").getAsLong());
        assertEquals(404, delete("virtualComponent/" + virtual).status);
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void writesNeedALicenceAndAJiraOrProjectAdministrator() {
        // Unlicensed, each of these writes answers 400 with the licence text.
        Licences.setLicensedForTest(false);
        for (Reply reply : new Reply[] { post("subprojects", addInfo(-1, -1, 10000)), delete("subprojects/10000"),
                post("subprojects/virtualProject", "{\"name\":\"X\"}"),
                post("componentHierarchy?projectKey=APP&parentComponentId=-1&componentId=10000", null),
                delete("componentHierarchy?linkId=1") }) {
            assertEquals(reply.toString(), 400, reply.status);
            assertTrue(reply.body, reply.body.contains("no valid license"));
        }
        Licences.setLicensedForTest(true);

        // Licensed again, an ordinary user gets 403 on each create, rename and delete, and the
        // refused rename leaves the name as it was.
        assertEquals(403, call("fred", "fred", "POST", "subprojects", addInfo(-1, -1, 10000)).status);
        assertEquals(403, call("fred", "fred", "POST", "subprojects/virtualProject", "{\"name\":\"X\"}").status);
        assertEquals(403, call("fred", "fred", "POST", "componentHierarchy?projectKey=APP&parentComponentId=-1&componentId=10000", null).status);
        assertEquals(403, call("fred", "fred", "POST", "virtualComponent?projectKey=APP&name=X", null).status);
        int id = createVirtualComponent("Mine");
        assertEquals(403, call("fred", "fred", "PUT", "virtualComponent/" + id + "?name=Yours", null).status);
        assertTrue(get("virtualComponent?projectKey=APP").body.contains("\"name\":\"Mine\""));
        assertEquals(403, call("fred", "fred", "DELETE", "virtualComponent/" + id, null).status);
        // Anonymous reads of virtual components and of the component tree still succeed.
        assertEquals(200, call(null, null, "GET", "virtualComponent?projectKey=APP", null).status);
        assertEquals(200, call(null, null, "GET", "componentHierarchy?projectKey=APP", null).status);
    }

    @Test
    public void anItemAddedAfterAnotherFollowsIt() {
        // An entry added with after -1 goes first, so LIB, added last, leads.
        post("subprojects", addInfo(-1, -1, 10000));
        undo("subprojects/10000");
        post("subprojects", addInfo(-1, -1, 10001));
        undo("subprojects/10001");
        assertEquals("[LIB, APP]", childKeys(array(get("subprojects")).get(0).getAsJsonObject(), "projectKey"));
        // Posting LIB again with afterProjectId 10000 moves the existing entry behind APP instead
        // of adding a second one.
        post("subprojects", addInfo(-1, 10000, 10001));
        assertEquals("[APP, LIB]", childKeys(array(get("subprojects")).get(0).getAsJsonObject(), "projectKey"));

        // Three top-level links added without afterComponentId come out newest first, and all
        // three are registered for undo.
        for (long component : new long[] { 10000, 10001, 10002 })
            undo("componentHierarchy?linkId=" + json(post("componentHierarchy?projectKey=APP&parentComponentId=-1&componentId="
                    + component, null)).get("linkId").getAsInt());
        assertEquals("[Database, Frontend, Backend]", childKeys(array(get("componentHierarchy?projectKey=APP")).get(0).getAsJsonObject(), "name"));
        // afterComponentId=10000 moves Database behind Backend, again without duplicating it.
        post("componentHierarchy?projectKey=APP&parentComponentId=-1&componentId=10002&afterComponentId=10000", null);
        assertEquals("[Frontend, Backend, Database]", childKeys(array(get("componentHierarchy?projectKey=APP")).get(0).getAsJsonObject(), "name"));
    }

    @Test
    public void aComponentOrProjectCannotMoveUnderItselfOrItsChildren() {
        int services = createVirtualComponent("Services");
        undo("componentHierarchy?linkId=" + json(post("componentHierarchy?projectKey=APP&parentComponentId=-1&componentId=" + services
                + "&isVirtual=true", null)).get("linkId").getAsInt());
        post("componentHierarchy?projectKey=APP&parentComponentId=" + services + "&isParentVirtual=true&componentId=10000", null);
        // Moving Services under itself, or under Backend, which is its child, is refused with 400
        // and leaves the tree unchanged.
        assertEquals(400, post("componentHierarchy?projectKey=APP&parentComponentId=" + services + "&isParentVirtual=true&componentId="
                + services + "&isVirtual=true", null).status);
        assertEquals(400, post("componentHierarchy?projectKey=APP&parentComponentId=10000&componentId=" + services + "&isVirtual=true", null).status);
        JsonObject servicesNode = child(array(get("componentHierarchy?projectKey=APP")).get(0).getAsJsonObject(), 0);
        assertEquals("[Backend]", childKeys(servicesNode, "name"));

        assertEquals(204, post("subprojects", addInfo(-1, -1, 10000)).status);
        assertEquals(204, post("subprojects", addInfo(10000, -1, 10001)).status);
        undo("subprojects/10000");
        // LIB is under APP, so putting APP under LIB would form a cycle and is refused; APP's node
        // still answers.
        assertEquals(400, post("subprojects", addInfo(10001, -1, 10000)).status);
        assertEquals(200, get("subprojects/10000").status);
    }

    @Test
    public void projectAdministratorsMayWriteAndWhoCannotBrowseSeesNoProject() {
        // The test user becomes project administrator of LIB only, so a virtual component may be
        // created in LIB but not in APP. The role is removed in finally.
        InMemoryJira.security().addRoleMember(10001L, "Administrators", "fred");
        try {
            Reply created = call("fred", "fred", "POST", "virtualComponent?projectKey=LIB&name=Freds", null);
            assertEquals(created.toString(), 200, created.status);
            undo("virtualComponent/" + json(created).get("id").getAsInt());
            assertEquals(403, call("fred", "fred", "POST", "virtualComponent?projectKey=APP&name=Freds", null).status);
        } finally {
            InMemoryJira.security().removeRoleMember(10001L, "Administrators", "fred");
        }
        // The anonymous-browse setting is saved and restored in finally. With it off, an anonymous
        // caller sees no real projects, and subprojectsOf reports a project it cannot see as not
        // existing.
        boolean anyone = InMemoryJira.security().isAnonymousBrowse();
        InMemoryJira.security().setAnonymousBrowse(false);
        try {
            assertEquals("[]", call(null, null, "GET", "subprojects/realProjects", null).body);
            Reply search = call(null, null, "GET", "/rest/api/2/search?jql=" + enc("project in subprojectsOf(LIB)"), null);
            assertEquals(400, search.status);
            assertTrue(search.body, search.body.contains("Project LIB does not exist."));
        } finally {
            InMemoryJira.security().setAnonymousBrowse(anyone);
        }
    }

    @Test
    public void whoCannotBrowseGetsNoComponentHierarchyCounts() {
        boolean anyone = InMemoryJira.security().isAnonymousBrowse();
        InMemoryJira.security().setAnonymousBrowse(false);
        try {
            // Without browse permission the component counts are refused with 403 rather than
            // answered empty.
            assertEquals(403, call(null, null, "GET", "componentHierarchy/10000/search?query=" + enc("resolution is EMPTY"), null).status);
        } finally {
            InMemoryJira.security().setAnonymousBrowse(anyone);
        }
    }

    @Test
    public void namesAreCheckedForVirtualProjectsAndComponents() {
        // A char array of 250 NULs becomes 250 'n's, one past the 249-character limit quoted in
        // the message.
        String longName = new String(new char[250]).replace('\0', 'n');
        Reply tooLong = post("virtualComponent?projectKey=APP&name=" + longName, null);
        assertEquals(400, tooLong.status);
        assertTrue(tooLong.body, tooLong.body.contains("1 to 249 characters"));
        assertEquals(400, post("virtualComponent?projectKey=APP&name=%20", null).status);
        int id = createVirtualComponent("Ok");
        assertEquals(400, put("virtualComponent/" + id + "?name=" + longName, null).status);

        // A virtual component may not reuse the name of a real component or of another virtual one
        // in the same project.
        Reply sameAsReal = post("virtualComponent?projectKey=APP&name=Backend", null);
        assertEquals(400, sameAsReal.status);
        assertTrue(sameAsReal.body, sameAsReal.body.contains("already exists"));
        assertEquals(400, post("virtualComponent?projectKey=APP&name=Ok", null).status);

        int vp = json(post("subprojects/virtualProject", "{\"name\":\"Twice\"}")).get("id").getAsInt();
        undo("subprojects/virtualProject/" + vp);
        Reply twice = post("subprojects/virtualProject", "{\"name\":\"Twice\"}");
        assertEquals(400, twice.status);
        assertTrue(twice.body, twice.body.contains("already exist"));
        assertEquals(400, post("subprojects/virtualProject", "{\"name\":\" \"}").status);
        assertEquals(400, put("subprojects/virtualProject/" + vp, "{\"name\":\" \"}").status);
        // An unknown virtual project answers 400 with a message, unlike an unknown virtual
        // component further down, which gives 404.
        Reply unknown = put("subprojects/virtualProject/9999", "{\"name\":\"Other\"}");
        assertTrue(unknown.body, unknown.status == 400 && unknown.body.contains("doesn't exist"));
        assertEquals(400, delete("subprojects/virtualProject/9999").status);
    }

    @Test
    public void unknownProjectsAndComponentsAreRefused() {
        // A count query for an unknown project gives 404, listing virtual components without
        // projectKey gives 400, and an unknown component cannot be linked.
        Reply search = get("componentHierarchy/99999/search?query=" + enc("resolution is EMPTY"));
        assertEquals(search.toString(), 404, search.status);
        assertEquals(400, get("virtualComponent").status);
        Reply unknownComponent = post("componentHierarchy?projectKey=APP&parentComponentId=-1&componentId=99999", null);
        assertEquals(unknownComponent.toString(), 400, unknownComponent.status);
        assertEquals(404, put("virtualComponent/9999?name=X", null).status);

        // JQL function errors come back as 400 with the text in errorMessages, compared here as
        // the JSON array text.
        assertEquals("[\"Project NOPE does not exist.\"]", searchErrors("project in subprojectsOf(NOPE)"));
        assertEquals("[\"The subprojectsOf function expects one project.\"]", searchErrors("project in subprojectsOf(APP, LIB)"));
        assertEquals("[\"The subcomponentsOf function expects at least a component name.\"]",
                searchErrors("component in subcomponentsOf()"));
    }

    // ------------------------------------------------------------------ helpers

    private int createVirtualComponent(String name) {
        // Creates the virtual component in APP, requires 200 and registers its delete with undo.
        Reply created = post("virtualComponent?projectKey=APP&name=" + name, null);
        assertEquals(created.toString(), 200, created.status);
        int id = json(created).get("id").getAsInt();
        undo("virtualComponent/" + id);
        return id;
    }

    /**
     * parent and after use -1 for the root and for first place, as the tests above rely on.
     */
    private static String addInfo(long parent, long after, long project) {
        return "{\"parentProjectId\":" + parent + ",\"afterProjectId\":" + after + ",\"projectId\":" + project + "}";
    }

    private static JsonObject child(JsonObject node, int index) {
        return node.getAsJsonArray("children").get(index).getAsJsonObject();
    }

    /**
     * Reads one field from each direct child, in the order the reply gives them.
     */
    private static String childKeys(JsonObject node, String field) {
        List<String> keys = new ArrayList<>();
        for (JsonElement child : node.getAsJsonArray("children")) keys.add(child.getAsJsonObject().get(field).getAsString());
        return keys.toString();
    }

    private static JsonObject json(Reply reply) { return JsonParser.parseString(reply.body).getAsJsonObject(); }

    /**
     * Requires status 200 before parsing, so a failed call shows its reply instead of a parse
     * error.
     */
    private static JsonArray array(Reply reply) {
        assertEquals(reply.toString(), 200, reply.status);
        return JsonParser.parseString(reply.body).getAsJsonArray();
    }

    /**
     * Form-encodes the text, turning spaces into plus signs.
     */
    private static String enc(String text) { return URLEncoder.encode(text, StandardCharsets.UTF_8); }

    /**
     * Sorts the keys so the comparison ignores the order in which the search returned them.
     */
    private static String keys(String jql) {
        Reply reply = get("/rest/api/2/search?jql=" + enc(jql));
        assertEquals(reply.toString(), 200, reply.status);
        List<String> keys = new ArrayList<>();
        for (JsonElement issue : json(reply).getAsJsonArray("issues")) keys.add(issue.getAsJsonObject().get("key").getAsString());
        keys.sort(null);
        return keys.toString();
    }

    /**
     * Expects the search to fail with 400 and returns the errorMessages array as JSON text.
     */
    private static String searchErrors(String jql) {
        Reply reply = get("/rest/api/2/search?jql=" + enc(jql));
        assertEquals(reply.toString(), 400, reply.status);
        return json(reply).get("errorMessages").toString();
    }
}
