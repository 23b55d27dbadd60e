/*
 * Walks one bundle through a chain of Jira events, each step relying on the state the previous one
 * left: renaming a version, merging it into another, deleting a version, deleting a component and
 * deleting a project. After each event the test reads the bundle back over REST to see how the
 * listeners changed it.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.Host;
import standin.jira.InMemoryJira;
import standin.jira.MemJira;
import standin.upm.Licences;

/** Job 39: Jira's version, component and project events keep bundles and their contents in step. */
public class BundleListenersTest extends PluginTestSupport {
    @Before
    public void license() { Licences.setLicensedForTest(true); }

    @After
    public void unlicense() { Licences.setLicensedForTest(false); }

    @Test
    public void cleansBundlesWhenVersionsComponentsAndProjectsChange() {
        MemJira store = InMemoryJira.store();
        VersionManager versions = Host.get(VersionManager.class);
        // Two fresh versions in project 10000. lost is renamed and then merged away; kept receives
        // the merge and is deleted later.
        Version lost = versions.createVersion("3.0", null, null, null, 10000L, null);
        Version kept = versions.createVersion("3.1", null, null, null, 10000L, null);
        int bundle = BundleJobsTest.id(post("bundles", "{\"bundleName\":\"Listened\",\"versionId\":" + lost.getId() + "}"));
        post("bundles/" + bundle + "/components", "{\"componentId\":10000,\"versionId\":" + lost.getId() + "}");
        post("bundles/" + bundle + "/components", "{\"componentId\":10001,\"versionId\":" + kept.getId() + "}");
        post("bundles/" + bundle + "/components", "{\"componentId\":10002,\"versionId\":10003}");

        versions.editVersionDetails(lost, "3.0-renamed", null);
        assertTrue(get("bundles?projectKey=APP").body.contains("\"versionName\":\"3.0-renamed\""));

        // Merging lost into kept is expected to set the bundle's version to null and drop the
        // content that pointed at lost rather than move it to kept. Frontend on kept and Database
        // on 10003 remain.
        store.mergeVersion(lost, kept);
        Reply merged = get("bundles/" + bundle);
        assertTrue(merged.body, !merged.body.contains("\"versionId\":" + lost.getId()) && merged.body.contains("\"versionId\":null"));
        String contents = get("bundles/" + bundle + "/components").body;
        assertTrue(contents, !contents.contains("Backend") && contents.contains("Frontend") && contents.contains("Database"));

        versions.deleteVersion(kept);
        contents = get("bundles/" + bundle + "/components").body;
        assertTrue(contents, !contents.contains("Frontend") && contents.contains("Database"));

        // Database was the last content left, so deleting its component empties the list.
        store.deleteComponent(10002L);
        assertEquals("[]", get("bundles/" + bundle + "/components").body);

        int lib = BundleJobsTest.id(post("bundles", "{\"bundleName\":\"Lib\",\"projectKey\":\"LIB\"}"));
        // Deleting LIB removes only LIB's bundle; the APP bundle still answers 200.
        store.deleteProject(10001L);
        assertEquals(404, get("bundles/" + lib).status);
        assertEquals(200, get("bundles/" + bundle).status);
    }
}
