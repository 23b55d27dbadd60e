/*
 * Covers the plug-in's component-version mapping jobs by calling its REST resource as a user
 * would, then checking the replies and the state of Jira itself. Each test makes its own fresh APP
 * versions and issues through the helpers and creates mappings through the resource. Keeping fresh
 * data per test stops tests from depending on one another's mappings. The licence is switched on
 * before each test and off after it, because every call made here is licence-gated. Several tests
 * read project versions or issue fix versions back through VersionManager or the in-memory store.
 * This confirms that a mapping change reached Jira and not only the plug-in's own record.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.Host;
import standin.jira.InMemoryJira;
import standin.jira.MemIssue;
import standin.upm.Licences;

/** Component-version mappings (JOBS.md 1-13), each job run through the plug-in's REST resource as a user runs it. */
public class MappingJobsTest extends PluginTestSupport {
    /**
     * Project ids and component ids are separate number spaces, so APP and BACKEND can both be
     * 10000.
     */
    static final long APP = 10000, BACKEND = 10000, FRONTEND = 10001, DATABASE = 10002;

    @Before public void licence() { Licences.setLicensedForTest(true); }
    @After public void noLicence() { Licences.setLicensedForTest(false); }

    // ---- helpers: fresh APP versions and issues for each test, mappings made through the REST resource

    static long version(String name) {
        // Creates a version in project APP with no dates, whose description carries its name, and
        // returns the new id.
        return Host.get(VersionManager.class).createVersion(name, null, null, "made by " + name, APP, null).getId();
    }

    /**
     * Posts a mapping body to the resource root and returns the new mapping id. It fails the test
     * unless the reply is 201 with an "id" field.
     */
    static int map(long componentId, long versionId) {
        Reply r = post("", "{\"componentId\":" + componentId + ",\"versionId\":" + versionId + "}");
        assertEquals(r.toString(), 201, r.status);
        assertTrue(r.body, json(r).getAsJsonObject().has("id"));
        return json(r).getAsJsonObject().get("id").getAsInt();
    }

    static String issue(long componentId, long fixVersionId) { return issue(componentId, fixVersionId, false); }

    /**
     * Creates a task in APP with exactly one component and one fix version, marked resolved or
     * not. The edited issue is passed to updateIssue before its key is returned.
     */
    static String issue(long componentId, long fixVersionId, boolean resolved) {
        MemIssue issue = InMemoryJira.store().createIssue("APP", "work", "Task");
        issue.setResolved(resolved);
        issue.setComponent(Arrays.asList(Host.get(ProjectComponentManager.class).getProjectComponent(componentId)));
        issue.setFixVersions(Arrays.asList(Host.get(VersionManager.class).getVersion(fixVersionId)));
        InMemoryJira.store().updateIssue(null, issue, null);
        return issue.getKey();
    }

    /**
     * Reads the issue's current fix versions back from the store. The release and merge tests use
     * this to see where issues were moved.
     */
    static List<Long> fixVersions(String issueKey) {
        List<Long> ids = new ArrayList<>();
        for (Version v : InMemoryJira.issue(issueKey).getFixVersions()) ids.add(v.getId());
        return ids;
    }

    static JsonElement json(Reply r) { return JsonParser.parseString(r.body); }

    static JsonObject ok(Reply r) {
        assertEquals(r.toString(), 200, r.status);
        return json(r).getAsJsonObject();
    }

    /**
     * Asserts status 200 and collects the named field from every element of the JSON array in the
     * body.
     */
    static List<Long> ids(Reply r, String field) {
        assertEquals(r.toString(), 200, r.status);
        return ids(json(r).getAsJsonArray(), field);
    }

    /**
     * Every element must be an object that has the field, or getAsLong fails on the missing value.
     */
    static List<Long> ids(JsonArray array, String field) {
        List<Long> ids = new ArrayList<>();
        for (JsonElement e : array) ids.add(e.getAsJsonObject().get(field).getAsLong());
        return ids;
    }

    // ---- 1-13

    @Test
    public void job1LicenceStatus() {
        // The test starts licensed, so the body is empty.
        assertEquals("", get("checkLicense").body);
        Licences.setLicensedForTest(false);
        // An anonymous check while unlicensed still returns 200, with the message in the body.
        Reply r = call(null, null, "GET", "checkLicense", null);
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("no license"));
    }

    @Test
    public void job2CreateByBodyAndByProjectKey() {
        long v = version("j2");
        Reply byBody = post("", "{\"componentId\":" + FRONTEND + ",\"versionId\":" + v + ",\"description\":\"fe\"}");
        assertEquals(byBody.toString(), 201, byBody.status);
        JsonObject created = json(byBody).getAsJsonObject();
        // The Location header must end with the new mapping's URL under the mapping resource. The
        // projectId is the project of the mapped version.
        assertTrue(byBody.location, byBody.location.endsWith("/rest/com.jalrivia.jira.mapping/latest/" + created.get("id").getAsInt()));
        assertEquals(APP, created.get("projectId").getAsLong());

        // The project-key route takes names instead of ids: Database and j2 resolve within APP to
        // DATABASE and the version v.
        Reply byKey = post("project/APP", "{\"componentName\":\"Database\",\"versionName\":\"j2\"}");
        assertEquals(byKey.toString(), 201, byKey.status);
        JsonObject byName = json(byKey).getAsJsonObject();
        assertEquals(DATABASE, byName.get("componentId").getAsLong());
        assertEquals(v, byName.get("versionId").getAsLong());
    }

    @Test
    public void job3Edit() {
        long v = version("j3");
        int id = map(FRONTEND, v);
        // Each single-field PUT takes its value as a query parameter and returns the whole
        // mapping. Dates come back as epoch milliseconds, so day() turns them into yyyy-MM-dd.
        assertEquals("new words", ok(put("description/" + id + "?newDescription=new%20words", null)).get("description").getAsString());
        assertEquals("2031-03-04", day(ok(put("releaseDate/" + id + "?releaseDate=2031-03-04", null)).get("releaseDate")));
        assertEquals("2031-01-02", day(ok(put("startDate/" + id + "?startDate=2031-01-02", null)).get("startDate")));
        // The whole-mapping PUT takes a JSON body, where releaseDateStr carries the date as text.
        JsonObject whole = ok(put(String.valueOf(id), "{\"description\":\"whole\",\"released\":true,\"releaseDateStr\":\"2032-05-06\"}"));
        assertEquals("whole", whole.get("description").getAsString());
        assertTrue(whole.get("released").getAsBoolean());
        // the mapping is the only one of its version: the project version follows it
        Version jira = Host.get(VersionManager.class).getVersion(v);
        assertEquals("whole", jira.getDescription());
        assertTrue(jira.isReleased());
    }

    @Test
    public void job4ReleaseAndUnrelease() {
        long v = version("j4");
        int id = map(FRONTEND, v);
        issue(FRONTEND, v);
        JsonObject check = ok(get("preCheckComponentVersionRelease?componentId=" + FRONTEND + "&versionId=" + v));
        // The one issue created above is unresolved, so the pre-check counts exactly 1.
        assertEquals(1, check.get("numberOfUnresolvedIssues").getAsInt());

        JsonObject released = ok(post("releaseComponentVersion?componentId=" + FRONTEND + "&currentVersionId=" + v
                + "&releaseDate=2031-07-08&releaseStrategy=PERFORM_RELEASE", null));
        assertTrue(released.get("released").getAsBoolean());
        // Release, unrelease, and then release again through the releaseFlag route. The version
        // ends released, and the next line checks that Jira's project version matches.
        assertFalse(ok(post("unreleaseComponentVersion?componentId=" + FRONTEND + "&versionId=" + v, null)).get("released").getAsBoolean());
        assertTrue(ok(put("releaseFlag/" + id + "?released=true", null)).get("released").getAsBoolean());
        assertTrue(Host.get(VersionManager.class).getVersion(v).isReleased());
    }

    @Test
    public void job5ArchiveAndUnarchive() {
        long v = version("j5");
        int id = map(FRONTEND, v);
        // The archive flag set on the mapping is mirrored on the project version, both when
        // archiving and when unarchiving.
        assertTrue(ok(post(id + "/archive?status=true", null)).get("archived").getAsBoolean());
        assertTrue(Host.get(VersionManager.class).getVersion(v).isArchived());
        assertFalse(ok(post(id + "/archive?status=false", null)).get("archived").getAsBoolean());
        assertFalse(Host.get(VersionManager.class).getVersion(v).isArchived());
    }

    @Test
    public void job5OnlyProjectAdministratorsOrTheComponentLeadArchive() {
        int id = map(FRONTEND, version("j5b"));
        // A call made as fred is refused with 403, and reading the mapping back shows it was not
        // archived.
        assertEquals(403, call("fred", "fred", "POST", id + "/archive?status=true", null).status);
        assertFalse(ok(get(String.valueOf(id))).get("archived").getAsBoolean());
    }

    @Test
    public void job6Merge() {
        long from = version("j6a"), to = version("j6b");
        int fromId = map(FRONTEND, from);
        int toId = map(FRONTEND, to);
        // Merging returns the target mapping. The mapping of the deleted version then reads 404.
        JsonObject target = ok(post("mergeComponentVersion?componentId=" + FRONTEND + "&deletedVersionId=" + from + "&targetVersionId=" + to, null));
        assertEquals(toId, target.get("id").getAsInt());
        assertEquals(404, get(String.valueOf(fromId)).status);
        assertNull("the unused merged version is deleted", Host.get(VersionManager.class).getVersion(from));
    }

    @Test
    public void job7Delete() {
        int id = map(FRONTEND, version("j7"));
        assertEquals(200, delete(String.valueOf(id)).status);
        assertEquals(404, get(String.valueOf(id)).status);
    }

    @Test
    public void job8Read() {
        long v = version("j8");
        int fe = map(FRONTEND, v), db = map(DATABASE, v);
        String key = issue(FRONTEND, v);
        assertEquals(v, ok(get(String.valueOf(fe))).get("versionId").getAsLong());
        assertEquals(fe, ok(get("mappings/" + FRONTEND + "/" + v)).get("id").getAsInt());
        assertTrue(ids(get("mappings?projectKey=APP"), "id").containsAll(Arrays.asList((long) fe, (long) db)));
        assertTrue(ids(get("mappings"), "id").containsAll(Arrays.asList((long) fe, (long) db)));
        assertTrue(ids(get("mappings/component/" + DATABASE), "id").contains((long) db));
        // The mappings of one version come back in no fixed order, so they are sorted before
        // comparing.
        assertEquals(Arrays.asList((long) fe, (long) db), sorted(ids(get("mappings/version/" + v), "id")));
        // The issue has only the Frontend component, so only its Frontend mapping is returned, not
        // the Database one.
        assertEquals(Arrays.asList((long) fe), ids(get("mappings/issue/" + key), "id"));
    }

    /**
     * Formats in the JVM's default time zone.
     */
    static String day(JsonElement millis) { return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(millis.getAsLong())); }

    /**
     * Sorts the given list in place in natural order and returns that same list.
     */
    static List<Long> sorted(List<Long> list) { list.sort(null); return list; }

    @Test
    public void job9ApplicableVersions() {
        long v = version("j9");
        map(DATABASE, v);
        String key = issue(DATABASE, v);
        List<Long> forComponent = ids(get("applicable_versions?projectKey=APP&selectedComponentIds=" + DATABASE), "id");
        assertTrue(forComponent.toString(), forComponent.contains(v));
        // Besides v, the component's list also holds an entry with id -1.
        assertTrue(forComponent.contains(-1L));
        // Asking by issue key gives the same list as asking by that issue's component.
        assertEquals(forComponent, ids(get("applicable_versions/" + key), "id"));
    }

    @Test
    public void job10Events() {
        int id = map(FRONTEND, version("j10"));
        ok(put("releaseDate/" + id + "?releaseDate=2033-02-03", null));
        JsonArray events = json(get("events?projectKey=APP")).getAsJsonArray();
        boolean found = false;
        for (JsonElement e : events)
            if (e.getAsJsonObject().get("title").getAsString().equals("Frontend:j10")) {
                found = true;
                assertEquals("2033-02-03", e.getAsJsonObject().get("start").getAsString());
            }
        assertTrue(events.toString(), found);
    }

    @Test
    public void job10EventsLeaveOutBundlesOfProjectsTheUserCannotBrowse() {
        assertEquals(201, post("bundles", "{\"bundleName\":\"j10b\",\"projectKey\":\"APP\",\"releaseDateStr\":\"2033-04-05\"}").status);
        // Anonymous browsing is saved and put back in the finally block, so later tests see the
        // setting they started with.
        boolean anyone = InMemoryJira.security().isAnonymousBrowse();
        InMemoryJira.security().setAnonymousBrowse(false);
        try {
            // With anonymous browsing off, an anonymous caller cannot browse APP, so the APP
            // bundle is left out and the list is empty.
            assertEquals("[]", call(null, null, "GET", "events", null).body);
        } finally {
            InMemoryJira.security().setAnonymousBrowse(anyone);
        }
    }

    @Test
    public void job11SyncFromProjectVersions() {
        long v = version("j11");
        int id = map(FRONTEND, v);
        // With synchronising off, releasing the project version must not change the mapping. The
        // finally block turns it back on for the manual sync and the other tests.
        synch(false);
        try {
            Host.get(VersionManager.class).releaseVersion(Host.get(VersionManager.class).getVersion(v), true);
            assertFalse("not synced while the setting is off", ok(get(String.valueOf(id))).get("released").getAsBoolean());
        } finally {
            synch(true);
        }
        // An explicit sync for APP copies the project version's released state into the mapping.
        // An unknown project key gets 404.
        assertEquals(200, put("synch?projectKey=APP", null).status);
        assertTrue(ok(get(String.valueOf(id))).get("released").getAsBoolean());
        assertEquals(404, put("synch?projectKey=NOPE", null).status);
    }

    @Test
    public void job11OnlyProjectAdministratorsSync() {
        assertEquals(403, call("fred", "fred", "PUT", "synch?projectKey=APP", null).status);
    }

    /** Sets the plug-in's "synchronise project and component versions" setting in its stored settings. */
    static void synch(boolean on) {
        // Stores the value as the text "true" or "false" under the plug-in's setting key. Caches
        // are flushed after the write so that no cached copy of the setting is read afterwards.
        Host.get(PluginSettingsFactory.class).createGlobalSettings()
                .put("com.jalrivia.jira.versioning.synchProjectAndComponentVersions", String.valueOf(on));
        InMemoryJira.caches().flushCaches();
    }

    @Test
    public void job12PickersAndCreatingJiraComponentsAndVersions() {
        Reply component = post("component", "{\"project\":\"APP\",\"name\":\"Mobile\",\"leadUserName\":\"fred\"}");
        assertEquals(component.toString(), 201, component.status);
        long componentId = json(component).getAsJsonObject().get("id").getAsLong();
        assertTrue(ids(get("components?projectKey=APP"), "id").contains(componentId));

        // Creating a version through the resource also sets its released flag in Jira.
        Reply version = post("version", "{\"project\":\"APP\",\"name\":\"j12\",\"releaseDate\":\"2034-01-02\",\"released\":true}");
        assertEquals(version.toString(), 201, version.status);
        long versionId = json(version).getAsJsonObject().get("id").getAsLong();
        assertTrue(Host.get(VersionManager.class).getVersion(versionId).isReleased());
        assertTrue(ids(get("versions?projectKey=APP"), "id").contains(versionId));
        // 1.0 is archived: excludeArchived leaves it out, but not the others
        List<Long> unarchived = ids(get("versions?projectKey=APP&excludeArchived=true"), "id");
        assertFalse(unarchived.contains(10000L));
        assertTrue(unarchived.toString(), unarchived.containsAll(Arrays.asList(10001L, 10002L, versionId)));
    }

    @Test
    public void job13ReleaseMovesUnresolvedIssuesAndMergeMovesIssues() {
        // Three fresh Frontend versions are used: current is released, next receives the moved
        // issues, and merged is merged into next.
        long current = version("j13a"), next = version("j13b"), merged = version("j13c");
        map(FRONTEND, current);
        map(FRONTEND, next);
        map(FRONTEND, merged);
        String open = issue(FRONTEND, current), done = issue(FRONTEND, current, true);
        JsonObject check = ok(get("preCheckComponentVersionRelease?componentId=" + FRONTEND + "&versionId=" + current));
        // The pre-check offers the other unreleased Frontend versions as targets, and next must be
        // among them.
        assertTrue(check.toString(), ids(check.get("unreleasedVersions").getAsJsonArray(), "id").contains(next));
        ok(post("releaseComponentVersion?componentId=" + FRONTEND + "&currentVersionId=" + current + "&newVersionId=" + next
                + "&releaseStrategy=MOVE_ISSUES", null));
        // MOVE_ISSUES moves only the unresolved issue to next. The resolved issue keeps current as
        // its fix version.
        assertEquals(Arrays.asList(next), fixVersions(open));
        assertEquals("resolved issues stay", Arrays.asList(current), fixVersions(done));

        String other = issue(FRONTEND, merged);
        ok(post("mergeComponentVersion?componentId=" + FRONTEND + "&deletedVersionId=" + merged + "&targetVersionId=" + next, null));
        // Merging moves the issue from merged to next, and the target version still exists
        // afterwards.
        assertEquals(Arrays.asList(next), fixVersions(other));
        assertNotNull(Host.get(VersionManager.class).getVersion(next));
    }
}
