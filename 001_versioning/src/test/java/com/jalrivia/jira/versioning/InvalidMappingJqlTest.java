/*
 * Runs the issuesWithInvalidMapping JQL function the way users do, through the REST search
 * endpoint, and reads issue keys or error messages from the JSON reply. A class-level setup
 * creates the component-version mappings once, and the tests then compare which issues come back.
 * The keys and error helpers check the HTTP status first, so a wrong status fails with the whole
 * reply shown.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.jira.InMemoryJira;
import standin.upm.Licences;

/** Job 34: issue in issuesWithInvalidMapping(project), as users run it through the search endpoint. */
public class InvalidMappingJqlTest extends PluginTestSupport {
    /** Backend (10000) has component versions 1.0, 1.1 and 2.0; Frontend (10001) has 2.0; Database none. */
    @BeforeClass
    public static void mapComponents() {
        // Creating a mapping needs a licence, so it is switched on only around the posts; the
        // finally block turns it off again even if a post fails.
        Licences.setLicensedForTest(true);
        try {
            // Each pair is {componentId, versionId}. Backend gets versions 10000, 10001 and 10002
            // and Frontend gets 10002, which matches the versions named above.
            for (long[] m : new long[][] {{10000, 10000}, {10000, 10001}, {10000, 10002}, {10001, 10002}}) {
                Reply reply = post("", "{\"componentId\":" + m[0] + ",\"versionId\":" + m[1] + "}");
                assertEquals(reply.toString(), 201, reply.status);
            }
        } finally {
            Licences.setLicensedForTest(false);
        }
    }

    @Test
    public void findsTheIssuesWhoseVersionsAreNotComponentVersionsOfAllTheirComponents() {
        // APP-1 Backend 1.0/1.1 and APP-2 Frontend 2.0 are mapped; APP-3's Database has no 1.1 or 2.0, APP-4's Frontend no 2.1
        assertEquals("[APP-3, APP-4]", keys("issue in issuesWithInvalidMapping(APP)"));
        // A numeric project id finds the same issues as the key APP.
        assertEquals("[APP-3, APP-4]", keys("issue in issuesWithInvalidMapping(10000)"));
        assertEquals("[APP-3, APP-4]", keys("project = APP AND issue in issuesWithInvalidMapping(LIB, APP)"));
        assertEquals("[APP-1, APP-2]", keys("project = APP AND fixVersion is not EMPTY AND issue not in issuesWithInvalidMapping(APP)"));
    }

    @Test
    public void anIssueWithoutComponentsIsValidWhenABundleOfItsProjectHasItsVersions() {
        assertEquals("[LIB-1, LIB-2, LIB-3]", keys("issue in issuesWithInvalidMapping(LIB)"));
        Licences.setLicensedForTest(true);
        try {
            Reply bundle = post("bundles", "{\"projectId\":10001,\"bundleName\":\"Startup\",\"versionId\":10006}");
            assertEquals(bundle.toString(), 201, bundle.status);
        } finally {
            Licences.setLicensedForTest(false);
        }
        // Once the bundle holding version 10006 exists, LIB-3 is no longer reported.
        assertEquals("[LIB-1, LIB-2]", keys("issue in issuesWithInvalidMapping(LIB)"));
    }

    @Test
    public void aMissingUnknownOrHiddenProjectIsAValidationError() {
        assertEquals("Enter a project key or id.", error(search("admin", "issue in issuesWithInvalidMapping()")));
        assertEquals("Project NOPE does not exist.", error(search("admin", "issue in issuesWithInvalidMapping(NOPE)")));
        InMemoryJira.security().setAnonymousBrowse(false);
        try {
            // An anonymous search with anonymous browsing off gets the same message as an unknown
            // key, so a hidden project looks the same as a missing one.
            assertEquals("Project APP does not exist.", error(search(null, "issue in issuesWithInvalidMapping(APP)")));
        } finally {
            InMemoryJira.security().setAnonymousBrowse(true);
        }
    }

    private static Reply search(String user, String jql) {
        return call(user, user, "GET", "/rest/api/2/search?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8), null);
    }

    /** The keys of the issues the query finds. */
    private static String keys(String jql) {
        Reply reply = search("admin", jql);
        assertEquals(reply.toString(), 200, reply.status);
        List<String> keys = new ArrayList<>();
        // Only "key" values shaped like LETTERS-digits are collected, in body order, so the
        // project key APP never matches. The expected lists depend on the order of the search
        // results.
        Matcher m = Pattern.compile("\"key\":\"([A-Z]+-\\d+)\"").matcher(reply.body);
        while (m.find()) keys.add(m.group(1));
        return keys.toString();
    }

    private static String error(Reply reply) {
        assertEquals(reply.toString(), 400, reply.status);
        Matcher m = Pattern.compile("\"errorMessages\":\\[\"([^\"]*)\"\\]").matcher(reply.body);
        // This returns the message only when errorMessages holds exactly one string. Otherwise it
        // returns the whole body, so a failing assertion shows the reply.
        return m.find() ? m.group(1) : reply.body;
    }
}
