/*
 * Covers the refusals of the bundle REST resources. These are input validation with its exact
 * messages, 404 for unknown bundles and contents on every route, authorisation of content updates,
 * read access for non-administrators and anonymous users, and the licence check on writes. Each
 * test runs licensed, and the licence is switched off afterwards.
 */
package com.jalrivia.jira.versioning;

import static com.jalrivia.jira.versioning.BundleJobsTest.assertReply;
import static com.jalrivia.jira.versioning.BundleJobsTest.id;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.upm.Licences;

/** The rules and error paths of the bundle jobs: validateBundle, validateBundleContent, unknown bundles, licence and permissions. */
public class BundleRulesTest extends PluginTestSupport {
    @Before
    public void license() { Licences.setLicensedForTest(true); }

    @After
    public void unlicense() { Licences.setLicensedForTest(false); }

    @Test
    public void validatesBundles() {
        assertReply(400, post("bundles", "{\"bundleName\":\" \",\"projectKey\":\"APP\"}"), "Enter a valid bundle name.");
        // An unknown version comes back as 404 with the version id in the message, not as a
        // validation error.
        assertReply(404, post("bundles", "{\"bundleName\":\"X\",\"versionId\":99999}"), "A version with id:99999 is not found");
        int first = id(post("bundles", "{\"bundleName\":\"Twice\",\"versionId\":10003}"));
        // A repeated name and version pair is refused, while another name on the same version is
        // accepted.
        assertReply(400, post("bundles", "{\"bundleName\":\"Twice\",\"versionId\":10003}"), "A bundle with this name and version already exists.");
        assertReply(201, post("bundles", "{\"bundleName\":\"Other\",\"versionId\":10003}"));
        // Saving a bundle with its own unchanged name and version does not count as a duplicate of
        // itself.
        assertReply(200, put("bundles/" + first, "{\"bundleName\":\"Twice\",\"versionId\":10003,\"projectId\":10000}"), "\"bundleName\":\"Twice\"");
        assertReply(400, put("bundles/" + first, "{\"bundleName\":\"\",\"projectId\":10000}"), "Enter a valid bundle name.");
    }

    @Test
    public void validatesBundleContents() {
        int bundle = id(post("bundles", "{\"bundleName\":\"Box\",\"projectKey\":\"APP\"}"));
        assertReply(400, post("bundles/" + bundle + "/components", "{\"componentId\":10000,\"versionId\":99999}"), "Select a valid version.");
        assertReply(400, post("bundles/" + bundle + "/components", "{\"componentId\":99999,\"versionId\":10002}"), "Select a valid component.");
        int content = id(post("bundles/" + bundle + "/components", "{\"componentId\":10000,\"versionId\":10002}"));
        // The same component and version pair cannot be added twice. An update that would turn
        // another content into that pair is refused too, while moving a content to a free pair
        // succeeds.
        assertReply(400, post("bundles/" + bundle + "/components", "{\"componentId\":10000,\"versionId\":10002}"),
                "Component Backend with version 2.0 is already in this bundle.");
        int other = id(post("bundles/" + bundle + "/components", "{\"componentId\":10001,\"versionId\":10002}"));
        assertReply(400, put("bundles/components/" + other, "{\"bundleId\":" + bundle + ",\"componentId\":10000,\"versionId\":10002}"), "already in this bundle");
        assertReply(200, put("bundles/components/" + content, "{\"bundleId\":" + bundle + ",\"componentId\":10002,\"versionId\":10002}"));
    }

    @Test
    public void answersNotFoundForUnknownBundlesAndContents() {
        assertReply(404, get("bundles/4242"));
        assertReply(404, put("bundles/4242", "{\"bundleName\":\"X\"}"));
        assertReply(404, put("bundles/4242/status?released=true", null));
        assertReply(404, delete("bundles/4242"));
        assertReply(404, post("bundles/clone?bundleId=4242", null));
        assertReply(404, get("bundles/4242/components"));
        assertReply(404, get("bundles/4242/progress/components"));
        assertReply(404, post("bundles/4242/components", "{\"componentId\":10000,\"versionId\":10002}"));
        assertReply(404, delete("bundles/components/4242"));
        // An unknown project key in the progress query also gives 404.
        assertReply(404, get("bundles/progress?projectKey=NOPE"));
        assertReply(404, get("releasenotes/bundle/4242"));
        assertReply(404, get("releasenotes/mapping/4242"));
    }

    @Test
    public void authorisesContentUpdatesByTheStoredContentsBundle() {
        // The content lives in an APP bundle while the target bundle is in LIB, where the test
        // user is made a project administrator for this test only.
        int bundle = id(post("bundles", "{\"bundleName\":\"Stored\",\"projectKey\":\"APP\"}"));
        int content = id(post("bundles/" + bundle + "/components", "{\"componentId\":10000,\"versionId\":10002}"));
        int own = id(post("bundles", "{\"bundleName\":\"Own\",\"projectKey\":\"LIB\"}"));
        standin.jira.InMemoryJira.security().addRoleMember(10001L, "Administrators", "fred");
        try {
            // Naming, in the body, a bundle the user administers does not grant the update. The
            // 403 is expected because of the bundle the content is stored in, and the read
            // afterwards confirms the content is unchanged.
            assertReply(403, call("fred", "fred", "PUT", "bundles/components/" + content, "{\"bundleId\":" + own + ",\"componentId\":10001,\"versionId\":10003}"));
        } finally {
            // Removed in finally so that a failing assertion does not leave the role behind for
            // later tests.
            standin.jira.InMemoryJira.security().removeRoleMember(10001L, "Administrators", "fred");
        }
        assertReply(200, get("bundles/" + bundle + "/components"), "\"componentName\":\"Backend\"");
    }

    @Test
    public void letsBrowsingUsersReadButOnlyLicensedAdministratorsWrite() {
        int bundle = id(post("bundles", "{\"bundleName\":\"Guarded\",\"projectKey\":\"APP\"}"));
        post("bundles/" + bundle + "/components", "{\"componentId\":10002,\"versionId\":10002}");
        assertReply(200, call("fred", "fred", "GET", "bundles?projectKey=APP", null), "\"bundleName\":\"Guarded\"");
        // Null credentials make an anonymous call, which may still list bundles.
        assertReply(200, call(null, null, "GET", "bundles", null), "\"bundleName\":\"Guarded\"");
        assertReply(200, call("fred", "fred", "GET", "/rest/api/2/search?jql=component%20in%20componentOfBundle(Guarded)", null),
                "\"total\":1", "\"key\":\"APP-3\"");
        assertReply(403, call("fred", "fred", "POST", "bundles", "{\"bundleName\":\"Fred\",\"projectKey\":\"APP\"}"));
        assertReply(403, call("fred", "fred", "DELETE", "bundles/" + bundle, null));
        Licences.setLicensedForTest(false);
        // With no licence, each of these write routes answers 400 with the licence message,
        // including content id 1 and an empty body.
        for (Reply r : new Reply[] {post("bundles", "{\"bundleName\":\"L\",\"projectKey\":\"APP\"}"), post("bundles/clone?bundleId=" + bundle, null),
                put("bundles/" + bundle, "{\"bundleName\":\"L\"}"), put("bundles/" + bundle + "/status?released=true", null), delete("bundles/" + bundle),
                post("bundles/" + bundle + "/components", "{\"componentId\":10000,\"versionId\":10002}"), delete("bundles/components/1"),
                put("bundles/components/1", "{}")})
            assertReply(400, r, "The Versioning plug-in has no valid license.");
        // Reads keep working without a licence.
        assertReply(200, get("bundles/" + bundle + "/components"), "\"componentName\":\"Database\"");
    }
}
