/*
 * Drives the bundle REST resources end to end on the seeded APP project: listing and filtering,
 * create, clone, edit, release and delete, bundle contents, progress and release notes, and the
 * bundle JQL functions. The helpers id and keys read values out of the raw JSON text with regular
 * expressions instead of a parser. The other bundle tests reuse id and assertReply. Every test
 * runs licensed, and the licence is switched off after it.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.upm.Licences;

/** Bundles over REST (jobs 14-18), licensed, on the seeded APP project. */
public class BundleJobsTest extends PluginTestSupport {
    @Before
    public void license() { Licences.setLicensedForTest(true); }

    @After
    public void unlicense() { Licences.setLicensedForTest(false); }

    /**
     * Takes the first "id": number found in the body, so it relies on the wanted id appearing
     * before any other. When there is none, the test fails and shows the whole reply.
     */
    static int id(Reply reply) {
        Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(reply.body);
        assertTrue(reply.toString(), m.find());
        return Integer.parseInt(m.group(1));
    }

    /**
     * Checks the status, then checks that each given fragment appears verbatim in the body.
     * Fragments are raw JSON text, so spacing and quoting must match the reply exactly.
     */
    static void assertReply(int status, Reply reply, String... parts) {
        assertEquals(reply.toString(), status, reply.status);
        for (String part : parts) assertTrue(reply + " lacks " + part, reply.body.contains(part));
    }

    @Test
    public void listsFiltersAndGetsBundles() {
        post("bundles", "{\"bundleName\":\"Rel\",\"projectKey\":\"APP\",\"released\":true}");
        int open = id(post("bundles", "{\"bundleName\":\"Open\",\"projectKey\":\"APP\"}"));
        assertReply(200, get("bundles?projectKey=APP"), "\"bundleName\":\"Rel\"", "\"bundleName\":\"Open\"");
        // released=false keeps the open bundle and leaves out the released one, which the negative
        // check confirms.
        Reply unreleased = get("bundles/filtered?projectKey=APP&released=false");
        assertReply(200, unreleased, "\"bundleName\":\"Open\"");
        assertTrue(unreleased.body, !unreleased.body.contains("\"Rel\""));
        assertReply(200, get("bundles/" + open), "\"id\":" + open, "\"projectKey\":\"APP\"", "\"projectName\":\"Application\"");
    }

    @Test
    public void createsClonesEditsReleasesAndDeletesABundle() {
        // With synchronizeToProjectVersion set, the bundle's description is expected to be written
        // onto version 10003 as well. The next assertion reads it back from the VersionManager.
        Reply created = post("bundles?synchronizeToProjectVersion=true",
                "{\"bundleName\":\"Sync\",\"versionId\":10003,\"description\":\"bundle of 2.1\",\"releaseDateStr\":\"2024-05-01\"}");
        assertReply(201, created, "\"bundleName\":\"Sync\"", "\"projectId\":10000");
        int id = id(created);
        assertEquals("bundle of 2.1", standin.Host.get(com.atlassian.jira.project.version.VersionManager.class).getVersion(10003L).getDescription());
        // Cloning takes the source id as a query parameter and no body; the clone's name gets the
        // CLONE- prefix.
        int clone = id(post("bundles/clone?bundleId=" + id, null));
        assertReply(200, get("bundles/" + clone), "\"bundleName\":\"CLONE-Sync\"");
        assertReply(200, put("bundles/" + id, "{\"bundleName\":\"Renamed\",\"projectId\":10000}"), "\"bundleName\":\"Renamed\"");
        // The status call takes released and both dates as query parameters and echoes them back
        // in the bundle's date strings.
        assertReply(200, put("bundles/" + id + "/status?released=true&startDate=2024-01-02&releaseDate=2024-06-30", null),
                "\"released\":true", "\"releaseDateStr\":\"2024-06-30\"", "\"startDateStr\":\"2024-01-02\"");
        assertReply(200, put("bundles/" + id + "/status?released=false", null), "\"released\":false");
        // After deletion the same id must answer 404.
        assertReply(200, delete("bundles/" + id));
        assertReply(404, get("bundles/" + id));
    }

    @Test
    public void cloningLeavesTheOriginalBundlesContents() {
        int bundle = id(post("bundles", "{\"bundleName\":\"Original\",\"projectKey\":\"APP\"}"));
        int content = id(post("bundles/" + bundle + "/components", "{\"componentId\":10000,\"versionId\":10002}"));
        int clone = id(post("bundles/clone?bundleId=" + bundle, null));
        // The trailing commas in the expected fragments pin the whole number, so an id such as 12
        // cannot match inside 123.
        assertReply(200, get("bundles/" + bundle + "/components"), "\"id\":" + content + ",", "\"bundleId\":" + bundle + ",");
        assertReply(200, get("bundles/" + clone + "/components"), "\"bundleId\":" + clone + ",", "\"componentName\":\"Backend\"");
    }

    @Test
    public void addsChangesListsAndRemovesBundleContents() {
        int bundle = id(post("bundles", "{\"bundleName\":\"Content\",\"projectKey\":\"APP\"}"));
        Reply added = post("bundles/" + bundle + "/components", "{\"componentId\":10000,\"versionId\":10002}");
        assertReply(201, added, "\"bundleId\":" + bundle);
        int content = id(added);
        assertReply(200, get("bundles/" + bundle + "/components"), "\"componentName\":\"Backend\"", "\"versionName\":\"2.0\"");
        assertReply(200, put("bundles/components/" + content, "{\"bundleId\":" + bundle + ",\"componentId\":10001,\"versionId\":10003}"));
        assertReply(200, get("bundles/components?bundleId=" + bundle), "\"componentName\":\"Frontend\"", "\"versionName\":\"2.1\"");
        assertReply(200, delete("bundles/components/" + content));
        assertEquals("[]", get("bundles/" + bundle + "/components").body);
    }

    @Test
    public void answersReleaseProgressAndReleaseNotes() {
        int bundle = id(post("bundles", "{\"bundleName\":\"Notes\",\"versionId\":10002}"));
        int content = id(post("bundles/" + bundle + "/components", "{\"componentId\":10000,\"versionId\":10002}"));
        assertReply(200, get("bundles/progress?projectKey=APP"), "\"" + bundle + "\":{\"doneCount\":0,\"inProgressCount\":0,\"todoCount\":1}");
        assertReply(200, get("bundles/" + bundle + "/progress/components"), "{\"" + content + "\":{\"doneCount\":0,\"inProgressCount\":0,\"todoCount\":1}}");
        assertReply(200, get("releasenotes/bundle/" + bundle), "\"componentName\":\"Backend\"", "\"key\":\"APP-3\"", "\"componentName\":\"Notes\"");
        // An empty path posts a plain project, component and version mapping, whose release notes
        // are read through their own route.
        int mapping = id(post("", "{\"projectId\":10000,\"componentId\":10001,\"versionId\":10002}"));
        assertReply(200, get("releasenotes/mapping/" + mapping), "\"componentName\":\"Frontend\"", "\"key\":\"APP-2\"");
    }

    @Test
    public void searchesIssuesByBundleWithJql() {
        int fixed = id(post("bundles", "{\"bundleName\":\"Fixed\",\"versionId\":10002}"));
        post("bundles/" + fixed + "/components", "{\"componentId\":10000,\"versionId\":10002}");
        int affects = id(post("bundles", "{\"bundleName\":\"Affects\",\"projectKey\":\"APP\"}"));
        post("bundles/" + affects + "/components", "{\"componentId\":10001,\"versionId\":10003}");
        post("bundles/" + affects + "/components", "{\"componentId\":10000,\"versionId\":10000}");
        // fixedInBundle takes a bundle id and affectsBundle a quoted name. componentOfBundle
        // returns all four APP issues for the two components held by the bundle.
        assertEquals(keys("APP-3"), keys(get("/rest/api/2/search?jql=issue%20in%20fixedInBundle(" + fixed + ")")));
        assertEquals(keys("APP-1"), keys(get("/rest/api/2/search?jql=issue%20in%20affectsBundle(%22Affects%22)")));
        assertEquals(keys("APP-1", "APP-2", "APP-3", "APP-4"),
                keys(get("/rest/api/2/search?jql=component%20in%20componentOfBundle(" + affects + ")")));
        // Switching the licence off in the middle of the test makes the same search fail with 400
        // and a licence message.
        Licences.setLicensedForTest(false);
        assertReply(400, get("/rest/api/2/search?jql=issue%20in%20fixedInBundle(" + fixed + ")"), "needs a valid license");
    }

    @Test
    public void sanitisesEachBundleArgumentOnItsOwn() {
        post("bundles", "{\"bundleName\":\"Seen\",\"projectKey\":\"APP\"}");
        // Each argument is sanitised on its own: the known bundle name stays, and the unknown one
        // is dropped from the operand.
        com.atlassian.jira.plugin.jql.function.ClauseSanitisingJqlFunction function =
                (com.atlassian.jira.plugin.jql.function.ClauseSanitisingJqlFunction) standin.search.JqlFunctions.get("affectsBundle");
        assertEquals(keys("Seen"), function.sanitiseOperand(standin.jira.InMemoryJira.user("fred"),
                new com.atlassian.query.operand.FunctionOperand("affectsBundle", "Seen", "Unknown")).getArgs());
    }

    static java.util.List<String> keys(String... keys) { return java.util.Arrays.asList(keys); }

    /**
     * Collects issue keys in body order, after requiring status 200.
     */
    static java.util.List<String> keys(Reply reply) {
        assertEquals(reply.toString(), 200, reply.status);
        java.util.List<String> keys = new java.util.ArrayList<>();
        Matcher m = Pattern.compile("\"key\":\"([A-Z]+-\\d+)\"").matcher(reply.body);
        while (m.find()) keys.add(m.group(1));
        return keys;
    }
}
