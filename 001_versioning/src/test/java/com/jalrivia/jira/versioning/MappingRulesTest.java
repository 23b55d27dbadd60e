/*
 * Runs the mapping rules, error paths and Jira listeners end to end over HTTP, reusing
 * MappingJobsTest's project and component ids and its map, version, ids, ok and json helpers. Jira
 * is started once for the whole class, so data made by one test is still there in the next. For
 * that reason each test works on versions it makes under its own name. Listener tests change
 * components and versions straight through VersionManager or the in-memory store, bypassing the
 * plug-in's REST layer, and then read the mapping back over REST to see what the listener did.
 */
package com.jalrivia.jira.versioning;

import static com.jalrivia.jira.versioning.MappingJobsTest.APP;
import static com.jalrivia.jira.versioning.MappingJobsTest.BACKEND;
import static com.jalrivia.jira.versioning.MappingJobsTest.DATABASE;
import static com.jalrivia.jira.versioning.MappingJobsTest.FRONTEND;
import static com.jalrivia.jira.versioning.MappingJobsTest.ids;
import static com.jalrivia.jira.versioning.MappingJobsTest.json;
import static com.jalrivia.jira.versioning.MappingJobsTest.map;
import static com.jalrivia.jira.versioning.MappingJobsTest.ok;
import static com.jalrivia.jira.versioning.MappingJobsTest.version;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.google.gson.JsonObject;
import java.util.Arrays;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.Host;
import standin.jira.InMemoryJira;
import standin.upm.Licences;

/** The rules and error paths the mapping jobs rest on, and the listeners that keep mappings in step with Jira (job 39). */
public class MappingRulesTest extends PluginTestSupport {
    /**
     * The licence flag is static state in Licences, so each test starts licensed and the flag is
     * switched off again afterwards so it cannot leak into a later test or class.
     */
    @Before public void licence() { Licences.setLicensedForTest(true); }
    @After public void noLicence() { Licences.setLicensedForTest(false); }

    /**
     * Looked up from Host on every call, so it always reaches the running Jira's VersionManager.
     */
    static VersionManager versions() { return Host.get(VersionManager.class); }

    @Test
    public void unlicensedTheGatedEndpointsAnswerTheLicenceError() {
        // The mapping is made while still licensed, because creating a mapping is itself one of
        // the gated calls.
        int id = map(FRONTEND, version("lic"));
        Licences.setLicensedForTest(false);
        // Every write endpoint, including create by ids, create by names, both PUT forms, the date
        // and flag setters and delete, must refuse with 400 and the licence message instead of
        // acting.
        for (Reply r : Arrays.asList(
                post("", "{\"componentId\":" + DATABASE + ",\"versionId\":10002}"),
                post("project/APP", "{\"componentName\":\"Database\",\"versionName\":\"2.0\"}"),
                put(String.valueOf(id), "{\"description\":\"x\"}"),
                put("description/" + id + "?newDescription=x", null),
                put("releaseDate/" + id + "?releaseDate=2031-01-01", null),
                put("startDate/" + id + "?startDate=2031-01-01", null),
                put("releaseFlag/" + id + "?released=true", null),
                delete(String.valueOf(id)))) {
            assertEquals(r.toString(), 400, r.status);
            assertTrue(r.body, r.body.contains("no valid license"));
        }
        // Reads are not refused: applicable_versions answers an empty list even though FRONTEND
        // has a mapping, and the mapping itself can still be fetched.
        assertEquals("[]", get("applicable_versions?projectKey=APP&selectedComponentIds=" + FRONTEND).body);
        assertEquals(200, get(String.valueOf(id)).status);
    }

    @Test
    public void creatingAnExistingMappingAnswersTheExistingOne() {
        long v = version("dup");
        int id = map(FRONTEND, v);
        // A second create of the same component and version pair answers the id of the first
        // mapping instead of adding another one.
        assertEquals(id, map(FRONTEND, v));
        assertEquals(1, ids(get("mappings/version/" + v), "id").size());
    }

    @Test
    public void anUnsavedMappingEqualsTheStoredOneOfItsComponentAndVersionAndHashesAlike() {
        long v = version("same");
        // The stored mapping is fetched through the service so that it carries a database id,
        // while the unsaved one has none.
        CmpVersionMappingImp stored = jira.component(CmpVersionMappingService.class).getMappingImp(map(FRONTEND, v));
        CmpVersionMappingImp unsaved = new CmpVersionMappingImp();
        unsaved.setProjectId(APP);
        unsaved.setComponentId(FRONTEND);
        unsaved.setVersionId(v);
        // Equality depends on project, component and version, not on the stored id.
        assertEquals(stored, unsaved);
        // Finding the unsaved mapping in a HashSet also needs hashCode to agree with equals.
        assertTrue(new java.util.HashSet<>(Arrays.asList(stored)).contains(unsaved));
        // A blank mapping with no ids set must not equal a real one.
        assertFalse(new CmpVersionMappingImp().equals(stored));
    }

    @Test
    public void creatingWithAnUnknownProjectOrAForeignVersionFails() {
        // An unknown project key in the path answers 404 before the names in the body are looked
        // at.
        assertEquals(404, post("project/NOPE", "{\"componentName\":\"Backend\",\"versionName\":\"2.0\"}").status);
        // version 10004 is LIB's: component and version of different projects
        Reply foreign = post("", "{\"componentId\":" + FRONTEND + ",\"versionId\":10004}");
        // Only some error status is required here, not one exact code.
        assertTrue(foreign.toString(), foreign.status >= 400);
        // After the failed create the listing for that version answers 404, so no mapping was
        // stored.
        assertEquals(404, get("mappings/version/10004").status);
    }

    @Test
    public void unknownIdsAnswer404() {
        // Besides unknown ids, the list holds FRONTEND paired with version 10003 for release,
        // unrelease and merge, and empty projectKey parameters; each case must answer 404.
        for (Reply r : Arrays.asList(
                get("424242"),
                put("424242", "{\"description\":\"x\"}"),
                put("description/424242?newDescription=x", null),
                put("releaseDate/424242?releaseDate=2031-01-01", null),
                put("releaseFlag/424242?released=true", null),
                delete("424242"),
                post("424242/archive?status=true", null),
                get("mappings/" + FRONTEND + "/10003"),
                get("mappings/component/424242"),
                get("mappings/version/424242"),
                get("mappings/issue/APP-999"),
                get("applicable_versions/APP-999"),
                get("preCheckComponentVersionRelease?componentId=424242&versionId=10002"),
                post("releaseComponentVersion?componentId=" + FRONTEND + "&currentVersionId=424242&releaseStrategy=PERFORM_RELEASE", null),
                post("releaseComponentVersion?componentId=" + FRONTEND + "&currentVersionId=10003&releaseStrategy=PERFORM_RELEASE", null),
                post("unreleaseComponentVersion?componentId=" + FRONTEND + "&versionId=10003", null),
                post("mergeComponentVersion?componentId=" + FRONTEND + "&deletedVersionId=424242&targetVersionId=10002", null),
                post("mergeComponentVersion?componentId=" + FRONTEND + "&deletedVersionId=10003&targetVersionId=10002", null),
                get("versions?projectKey="),
                get("components?projectKey=")))
            assertEquals(r.toString(), 404, r.status);
    }

    @Test
    public void versionsOfAnotherProjectAreABadRequest() {
        long v = version("cross");
        map(FRONTEND, v);
        // Moving issues to a version of another project is refused as a bad request, not as
        // not-found.
        Reply r = post("releaseComponentVersion?componentId=" + FRONTEND + "&currentVersionId=" + v
                + "&newVersionId=10004&releaseStrategy=MOVE_ISSUES", null);
        assertEquals(r.toString(), 400, r.status);
        // A merge target from another project is refused the same way.
        assertEquals(400, post("mergeComponentVersion?componentId=" + FRONTEND + "&deletedVersionId=" + v + "&targetVersionId=10005", null).status);
        // Neither refused call may have touched the existing mapping.
        assertEquals(200, get("mappings/" + FRONTEND + "/" + v).status);
    }

    @Test
    public void onlyProjectAdministratorsOrTheComponentLeadChangeMappings() {
        long v = version("perm");
        int id = map(FRONTEND, v);
        String body = "{\"componentId\":" + DATABASE + ",\"versionId\":" + v + "}";
        // fred, who is neither project administrator nor component lead, is refused with 403 on
        // create, edit, delete and release.
        assertEquals(403, call("fred", "fred", "POST", "", body).status);
        assertEquals(403, call("fred", "fred", "PUT", "description/" + id + "?newDescription=x", null).status);
        assertEquals(403, call("fred", "fred", "DELETE", String.valueOf(id), null).status);
        assertEquals(403, call("fred", "fred", "POST", "releaseComponentVersion?componentId=" + FRONTEND + "&currentVersionId=" + v
                + "&releaseStrategy=PERFORM_RELEASE", null).status);
        // Creating Jira components and versions through the plug-in is gated by the same
        // permission.
        assertEquals(403, call("fred", "fred", "POST", "component", "{\"project\":\"APP\",\"name\":\"Fred's\"}").status);
        assertEquals(403, call("fred", "fred", "POST", "version", "{\"project\":\"APP\",\"name\":\"fred\"}").status);
        // fred browses: he reads the mapping
        assertEquals(200, call("fred", "fred", "GET", String.valueOf(id), null).status);

        // The admin makes a component led by fred, so fred becomes its lead and may now map and
        // edit on it.
        Reply lead = post("component", "{\"project\":\"APP\",\"name\":\"Led by Fred\",\"leadUserName\":\"fred\"}");
        long led = json(lead).getAsJsonObject().get("id").getAsLong();
        Reply byLead = call("fred", "fred", "POST", "", "{\"componentId\":" + led + ",\"versionId\":" + v + "}");
        // The create by the lead answers 201, and the id from that reply is used for the edit.
        assertEquals(byLead.toString(), 201, byLead.status);
        assertEquals(200, call("fred", "fred", "PUT", "description/" + json(byLead).getAsJsonObject().get("id").getAsInt()
                + "?newDescription=mine", null).status);
    }

    @Test
    public void datesAreReadAsYearMonthDayAndAnUnreadableDateClearsIt() {
        int id = map(FRONTEND, version("dates"));
        // A yyyy-MM-dd query date is stored, and MappingJobsTest.day turns the returned value back
        // into that text to compare.
        JsonObject set = ok(put("releaseDate/" + id + "?releaseDate=2031-03-04", null));
        assertEquals("2031-03-04", MappingJobsTest.day(set.get("releaseDate")));
        // On the mapping setter an unreadable date clears the release date instead of failing.
        assertTrue(ok(put("releaseDate/" + id + "?releaseDate=someday", null)).get("releaseDate").isJsonNull());
        // Creating a Jira version with an unreadable date is refused with 400 instead.
        assertEquals(400, post("version", "{\"project\":\"APP\",\"name\":\"bad date\",\"releaseDate\":\"someday\"}").status);
    }

    @Test
    public void creatingAJiraComponentOrVersionChecksItsFields() {
        // Refused component bodies: missing project, missing name, unknown project, a name that
        // already exists in APP, and an unknown lead.
        for (String body : Arrays.asList("{\"name\":\"x\"}", "{\"project\":\"APP\"}", "{\"project\":\"NOPE\",\"name\":\"x\"}",
                "{\"project\":\"APP\",\"name\":\"Backend\"}", "{\"project\":\"APP\",\"name\":\"y\",\"leadUserName\":\"nobody\"}"))
            assertEquals(body, 400, post("component", body).status);
        // The same checks hold for versions, with 2.0 as the name that already exists.
        for (String body : Arrays.asList("{\"name\":\"x\"}", "{\"project\":\"APP\"}", "{\"project\":\"NOPE\",\"name\":\"x\"}",
                "{\"project\":\"APP\",\"name\":\"2.0\"}"))
            assertEquals(body, 400, post("version", body).status);
    }

    @Test
    public void applicableVersionsAreThoseMappedToAllTheComponents() {
        // A project with no mappings at all answers an empty list, unlike the unmapped component
        // further down in a project that has mappings.
        assertEquals("no mapping in LIB: none", "[]", get("applicable_versions?projectKey=LIB&selectedComponentIds=10003").body);
        // Three fresh versions mapped as FRONTEND to both and one, DATABASE to both; with both
        // components selected only both is mapped to each, so the answer is both and not one.
        long both = version("av1"), one = version("av2"), later = version("av3");
        map(FRONTEND, both);
        map(FRONTEND, one);
        map(DATABASE, both);
        String two = "applicable_versions?projectKey=APP&selectedComponentIds=" + FRONTEND + "&selectedComponentIds=" + DATABASE;
        java.util.List<Long> common = ids(get(two), "id");
        assertTrue(common.toString(), common.contains(both) && !common.contains(one));
        // the cached answer follows new and deleted mappings
        int added = map(DATABASE, one);
        assertTrue(ids(get(two), "id").contains(one));
        assertEquals(200, delete(String.valueOf(added)).status);
        assertFalse(ids(get(two), "id").contains(one));
        map(FRONTEND, later);
        // A single selected component gets each version mapped to it, including one mapped after
        // the earlier queries.
        assertTrue(ids(get("applicable_versions?projectKey=APP&selectedComponentIds=" + FRONTEND), "id").contains(later));

        // a component without mappings gets the project's unarchived versions
        long unmapped = json(post("component", "{\"project\":\"APP\",\"name\":\"Unmapped\"}")).getAsJsonObject().get("id").getAsLong();
        // The test expects 10001 to 10003 in the list and 10000 left out.
        java.util.List<Long> all = ids(get("applicable_versions?projectKey=APP&selectedComponentIds=" + unmapped), "id");
        assertTrue(all.toString(), all.containsAll(Arrays.asList(10001L, 10002L, 10003L)));
        assertFalse(all.contains(10000L));
    }

    @Test
    public void applicableVersionsWithoutAProjectIdAreThoseOfTheComponentsProject() {
        long v = version("av4");
        map(FRONTEND, v);
        // The service is called directly as fred, so the current user must be reset in finally or
        // later calls would run as fred.
        Host.setUser("fred");
        try {
            java.util.List<Long> found = new java.util.ArrayList<>();
            // A project id of -1 makes the service take the project from the components, so
            // FRONTEND's new version must be found.
            for (com.jalrivia.jira.versioning.Version av : jira.component(CmpVersionMappingService.class)
                    .getApplicableVersions(Arrays.asList(FRONTEND), -1L, false))
                found.add(av.getId());
            assertTrue(found.toString(), found.contains(v));
        } finally {
            Host.setUser(null);
        }
    }

    // ---- listeners (job 39 for mappings)

    @Test
    public void deletingAComponentOrVersionInJiraDeletesItsMappings() {
        long v = version("del"), w = version("del2");
        Reply c = post("component", "{\"project\":\"APP\",\"name\":\"Doomed\"}");
        long doomed = json(c).getAsJsonObject().get("id").getAsLong();
        int onDoomed = map(doomed, w);
        int fe = map(FRONTEND, v), db = map(DATABASE, v);
        // The project listing is read first so that its cache is full, and the later check shows
        // the cache drops the deleted mapping instead of only the store.
        ids(get("mappings?projectKey=APP"), "id"); // fill the project's cache

        // Deleting through the store fires Jira's event, and the listener must remove the mapping
        // on that component.
        InMemoryJira.store().deleteComponent(doomed);
        assertEquals(404, get(String.valueOf(onDoomed)).status);
        // Deleting the version removes its mappings on every component, here both FRONTEND and
        // DATABASE.
        versions().deleteVersion(versions().getVersion(v));
        assertEquals(404, get(String.valueOf(fe)).status);
        assertEquals(404, get(String.valueOf(db)).status);
        assertFalse(ids(get("mappings?projectKey=APP"), "id").contains((long) fe));
        // A listener that throws is recorded in the events' error list, so the list must stay
        // empty.
        assertTrue(InMemoryJira.events().errors().toString(), InMemoryJira.events().errors().isEmpty());
    }

    @Test
    public void mergingAVersionInJiraDeletesTheMappingsOfTheMergedVersion() {
        long from = version("jm1"), to = version("jm2");
        int merged = map(FRONTEND, from), kept = map(FRONTEND, to);
        // A Jira merge drops only the mappings of the version merged away; mappings of the target
        // stay.
        InMemoryJira.store().mergeVersion(versions().getVersion(from), versions().getVersion(to));
        assertEquals(404, get(String.valueOf(merged)).status);
        assertEquals(200, get(String.valueOf(kept)).status);
    }

    @Test
    public void mergingAComponentVersionKeepsTheVersionWhileAnotherComponentMapsIt() {
        long from = version("cm1"), to = version("cm2");
        map(FRONTEND, from);
        map(FRONTEND, to);
        int other = map(DATABASE, from);
        // The plug-in's own component merge must not delete the Jira version while DATABASE still
        // maps it, and that other mapping must survive.
        ok(post("mergeComponentVersion?componentId=" + FRONTEND + "&deletedVersionId=" + from + "&targetVersionId=" + to, null));
        assertTrue("the version Database still maps stays", versions().getVersion(from) != null);
        assertEquals(200, get(String.valueOf(other)).status);
    }

    @Test
    public void changingTheOnlyMappedVersionInJiraSyncsItsMapping() {
        long v = version("sync");
        int id = map(FRONTEND, v);
        // Each change below fetches the version again by id before making the next change to it.
        Version jira = versions().getVersion(v);
        versions().releaseVersion(jira, true);
        versions().archiveVersion(versions().getVersion(v), true);
        versions().editVersionDetails(versions().getVersion(v), "sync", "synced words");
        // A fixed millisecond instant, compared as millis against the mapping's releaseDate.
        Date release = new Date(1900000000000L);
        versions().editVersionStartReleaseDate(versions().getVersion(v), null, release);
        // With a single mapping on the version, the released and archived flags, the description
        // and the release date are all copied into it.
        JsonObject mapping = ok(get(String.valueOf(id)));
        assertTrue(mapping.get("released").getAsBoolean());
        assertTrue(mapping.get("archived").getAsBoolean());
        assertEquals("synced words", mapping.get("description").getAsString());
        assertEquals(release.getTime(), mapping.get("releaseDate").getAsLong());
    }

    @Test
    public void aVersionMappedToSeveralComponentsIsNotSynced() {
        long v = version("shared");
        int fe = map(FRONTEND, v);
        map(BACKEND, v);
        // With two mappings on the version, releasing it in Jira leaves the mapping unreleased.
        versions().releaseVersion(versions().getVersion(v), true);
        assertFalse(ok(get(String.valueOf(fe))).get("released").getAsBoolean());
        // and a mapping's change is kept in the mapping only, not copied to the shared project version
        ok(put("releaseFlag/" + fe + "?released=true", null));
        // The Jira version is set back to unreleased, so the final check shows the mapping's PUT
        // did not release it again.
        versions().releaseVersion(versions().getVersion(v), false);
        // Read before the PUT so the check can show the Jira description did not change.
        String description = versions().getVersion(v).getDescription();
        // The full PUT sets description, flag and date on the mapping only.
        JsonObject edited = ok(put(String.valueOf(fe), "{\"description\":\"own words\",\"released\":true,\"releaseDate\":1900000000000}"));
        assertEquals("own words", edited.get("description").getAsString());
        assertTrue(edited.get("released").getAsBoolean());
        assertEquals(1900000000000L, edited.get("releaseDate").getAsLong());
        assertEquals(description, versions().getVersion(v).getDescription());
        assertFalse(versions().getVersion(v).isReleased());
    }
}
