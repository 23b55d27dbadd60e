/*
 * Opens the plug-in's webwork pages over HTTP as a browser would and checks fragments of the
 * rendered HTML, the redirects and the error texts. Each test starts unlicensed and with anonymous
 * browsing on; the reset after each test restores both, and tests that need a licence switch it on
 * themselves. Add-mapping form posts carry their fields in the query string. Ids such as 10002 and
 * 10003 appear in the checks exactly as the pages render them in option values and links.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.project.version.VersionManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import standin.Host;
import standin.jira.InMemoryJira;
import standin.upm.Licences;

/** The plug-in's pages (webwork actions and their views) as a user opens them, and their error paths. */
public class PagesTest extends PluginTestSupport {
    /**
     * Commands of this action are added as "!name.jspa", as in "!default.jspa" or "!update.jspa".
     */
    private static final String MAPPINGS = "/secure/DefineMappingModuleAction";
    /**
     * Only a part of the licence message, matched anywhere inside the error paragraph.
     */
    private static final String NO_LICENCE = "has no license";
    /**
     * Denied pages answer 200 with this text instead of an HTTP error status.
     */
    private static final String DENIED = "You do not have permission to see this page.";

    @After
    public void reset() {
        Licences.setLicensedForTest(false);
        InMemoryJira.security().setAnonymousBrowse(true);
    }

    /**
     * Checks for 200 so that tests only need to look at the body.
     */
    private static Reply page(String path) {
        Reply reply = get(path);
        assertEquals(reply.toString(), 200, reply.status);
        return reply;
    }

    /**
     * The user name doubles as the password; a null user sends no credentials and so is anonymous.
     */
    private static Reply as(String user, String path) { return call(user, user, "GET", path, null); }

    /** Posts the add-mappings form (its fields as query parameters, as a browser's form post gives them to the action). */
    private static Reply postMappings(String query) { return call("admin", "admin", "POST", MAPPINGS + "!update.jspa?" + query, null); }

    /**
     * Takes the first "id" number in the JSON text, for example 42 from {"id": 42, "name": "x"},
     * and fails the test if there is none.
     */
    private static int id(String json) {
        Matcher m = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(json);
        assertTrue(json, m.find());
        return Integer.parseInt(m.group(1));
    }

    // ---- one test per page

    @Test
    public void mappingsPageShowsTheProject() {
        // The default page names the project and links to the add-mappings form for that key.
        Reply reply = page(MAPPINGS + "!default.jspa?projectKey=APP");
        assertTrue(reply.body, reply.body.contains("Application (APP)"));
        assertTrue(reply.body, reply.body.contains("!input.jspa?projectKey=APP"));
    }

    @Test
    public void addMappingsFormOffersTheProjectsComponentsAndVersions() {
        // The form offers the project's components and versions as options and posts to an
        // absolute URL built from the base URL.
        Reply reply = page(MAPPINGS + "!input.jspa?projectKey=APP");
        assertTrue(reply.body, reply.body.contains("<option value=\"10002\">Database</option>"));
        assertTrue(reply.body, reply.body.contains("<option value=\"10003\">2.1</option>"));
        assertTrue(reply.body, reply.body.contains("action=\"" + jira.baseUrl() + "/secure/DefineMappingModuleAction!update.jspa\""));
    }

    @Test
    public void synchPageListsTheVersionsAndComponents() {
        // Released versions are listed with a "(Released)" suffix.
        Reply reply = page(MAPPINGS + "!synchFromProjectVersions.jspa?projectKey=APP");
        assertTrue(reply.body, reply.body.contains("<li>1.1 (Released)</li>"));
        assertTrue(reply.body, reply.body.contains("<li>Frontend</li>"));
    }

    @Test
    public void bundlesPageShowsTheProject() {
        // BundleAction renders with the default command given explicitly and with no command at
        // all.
        assertTrue(page("/secure/BundleAction!default.jspa?projectKey=APP").body.contains("Bundles - Application (APP)"));
        assertTrue(page("/secure/BundleAction.jspa?projectKey=LIB").body.contains("Bundles - Library (LIB)"));
    }

    @Test
    public void subcomponentsPageShowsTheProject() {
        assertTrue(page("/secure/SubcomponentsAction!default.jspa?projectKey=LIB").body.contains("Subcomponents - Library (LIB)"));
    }

    @Test
    public void subprojectsPageShowsTheProjectAndLinksItsHierarchy() {
        Reply reply = page("/secure/SubprojectsConfigurationAction!default.jspa?projectKey=APP");
        assertTrue(reply.body, reply.body.contains("Subprojects - Application (APP)"));
        // The page must link to the project's subprojects REST resource.
        assertTrue(reply.body, reply.body.contains("/subprojects/10000\""));
    }

    @Test
    public void versionGraphPageShowsTheProject() {
        Reply reply = page("/secure/VersionGraphAction!default.jspa?projectKey=LIB");
        assertTrue(reply.body, reply.body.contains("Version Graph - Library (LIB)"));
        assertTrue(reply.body, reply.body.contains("/versionGraph/LIB\""));
    }

    // ---- adding mappings through the form (licence-gated)

    @Test
    public void addsComponentsTimesVersionsAndCopiesToTheProjectVersion() {
        Licences.setLicensedForTest(true);
        // Two components times one version gives two mappings, and copiedToProjectVersion=on also
        // copies the description onto the Jira version.
        Reply reply = postMappings("projectKey=APP&mapping-componentId=10000&mapping-componentId=10001&mapping-versionId=10003"
                + "&mapping-start-date=2031-01-06&mapping-release-date=2031-02-03&mapping-description=Spring&copiedToProjectVersion=on");
        // Success redirects back to the mappings page instead of rendering a page.
        assertEquals(reply.toString(), 302, reply.status);
        assertTrue(reply.location, reply.location.endsWith("/secure/DefineMappingModuleAction!default.jspa?projectKey=APP"));
        String shown = page(MAPPINGS + "!default.jspa?projectKey=APP").body;
        // (?s) lets .* cross line breaks; the date cells only need some text, then two No flag
        // cells and the description Spring.
        assertTrue(shown, shown.matches("(?s).*<td>Backend</td><td>2\\.1</td><td>[^<]+</td><td>[^<]+</td><td>No</td><td>No</td><td>Spring</td>.*"));
        assertTrue(shown, shown.contains("<td>Frontend</td><td>2.1</td>"));
        // The copy onto the Jira version is checked in the VersionManager itself.
        assertEquals("Spring", Host.get(VersionManager.class).getVersion(10003L).getDescription());

        // The mapping id is looked up by component and version over REST and then used to open the
        // release-notes page.
        int mapping = id(get("mappings/10000/10003").body);
        Reply notes = page(MAPPINGS + "!releaseNotes.jspa?projectKey=APP&mappingId=" + mapping);
        assertTrue(notes.body, notes.body.contains("<h1>Release notes - Backend 2.1</h1>"));
        assertTrue(notes.body, notes.body.contains("/releasenotes/mapping/" + mapping + "\""));
    }

    @Test
    public void anInvalidDateOrAMissingVersionKeepsTheFormWithTheErrorAndAddsNothing() {
        Licences.setLicensedForTest(true);
        // A day.month.year date is refused: the form is rendered again with 200, with the chosen
        // component still selected and the typed date kept.
        Reply reply = postMappings("projectKey=LIB&mapping-componentId=10004&mapping-versionId=10006&mapping-release-date=03.02.2031");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.body, reply.body.contains("The date 03.02.2031 is not valid."));
        assertTrue(reply.body, reply.body.contains("<option value=\"10004\" selected=\"selected\">Utils</option>"));
        assertTrue(reply.body, reply.body.contains("name=\"mapping-release-date\" value=\"03.02.2031\""));
        // The project tab must show no Utils row, so nothing was added.
        assertFalse(page("/browse/LIB?selectedTab=com.jalrivia.jira.versioning:cbsv-project-tab-panel").body.contains("<td>Utils</td>"));

        // Without any version id the form reports that a valid version is needed.
        reply = postMappings("projectKey=LIB&mapping-componentId=10004");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.body, reply.body.contains("<p class=\"error\">Select a valid version.</p>"));
    }

    @Test
    public void unlicensedTheFormAnswersTheLicenceErrorAndAddsNothing() {
        // No licence is set here, so the form is rendered again with the licence error and adds
        // nothing.
        Reply reply = postMappings("projectKey=LIB&mapping-componentId=10003&mapping-versionId=10005");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.body, reply.body.matches("(?s).*<p class=\"error\">[^<]*" + NO_LICENCE + ".*"));
        assertFalse(page("/browse/LIB?selectedTab=com.jalrivia.jira.versioning:cbsv-project-tab-panel").body.contains("<td>Core</td>"));
    }

    @Test
    public void theUsersVersionFilterDecidesWhichMappingsThePageShows() {
        Licences.setLicensedForTest(true);
        // Two mappings on component 10002, one marked released and one not.
        assertEquals(302, postMappings("projectKey=APP&mapping-componentId=10002&mapping-versionId=10002&mapping-is-released=on").status);
        assertEquals(302, postMappings("projectKey=APP&mapping-componentId=10002&mapping-versionId=10003").status);
        String path = MAPPINGS + "!default.jspa?projectKey=APP";
        // With fred's default filter the released mapping is hidden.
        String shown = as("fred", path).body;
        assertTrue(shown, shown.contains("<td>Database</td><td>2.1</td>"));
        assertFalse(shown, shown.contains("<td>Database</td><td>2.0</td>"));

        // Jira's preference endpoint stores fred's filter under this key and answers 204.
        Reply set = call("fred", "fred", "PUT", "/rest/api/2/mypreferences?key=cbsv_version_filter",
                "{\"showArchived\":false,\"showReleased\":true,\"showUnReleased\":false}");
        assertEquals(set.toString(), 204, set.status);
        shown = as("fred", path).body;
        // Now the page shows only released mappings and says so.
        assertTrue(shown, shown.contains("Released Yes"));
        assertTrue(shown, shown.contains("<td>Database</td><td>2.0</td><td></td><td></td><td>Yes</td>"));
        assertFalse(shown, shown.contains("<td>Database</td><td>2.1</td>"));
        // The filter belongs to fred, so the admin still sees the unreleased mapping.
        assertTrue(page(path).body.contains("<td>Database</td><td>2.1</td>"));
    }

    // ---- bundle pages (a bundle made through REST, which is licence-gated)

    @Test
    public void bundlePagesShowABundleAndCloneRedirectsBackToTheBundles() {
        Licences.setLicensedForTest(true);
        // Bundles can only be made over REST when licensed, which is why the licence is switched
        // on first.
        Reply created = post("bundles", "{\"bundleName\":\"Autumn\",\"projectKey\":\"APP\",\"description\":\"Autumn bundle\"}");
        assertEquals(created.toString(), 201, created.status);
        int bundle = id(created.body);
        Reply content = page("/secure/BundleAction!bundleContent.jspa?projectKey=APP&bundleId=" + bundle);
        assertTrue(content.body, content.body.contains("<h1>Bundle content - Autumn</h1>"));
        assertTrue(content.body, content.body.contains("/bundles/" + bundle + "/components\""));
        Reply notes = page("/secure/BundleAction!releaseNotes.jspa?projectKey=APP&bundleId=" + bundle);
        assertTrue(notes.body, notes.body.contains("<p>Autumn bundle</p>"));
        // The bundle list page must offer the new bundle's id as an option value.
        assertTrue(page("/secure/BundleAction!displayBundles.jspa?projectKey=APP&bundleId=" + bundle).body.contains("value=\"" + bundle + "\""));

        // Cloning is a POST that redirects to the bundles page and adds a bundle named with a
        // "CLONE-" prefix.
        Reply clone = call("admin", "admin", "POST", "/secure/BundleAction!clone.jspa?projectKey=APP&bundleId=" + bundle, null);
        assertEquals(clone.toString(), 302, clone.status);
        assertTrue(clone.location, clone.location.endsWith("/secure/BundleAction!default.jspa?projectKey=APP"));
        assertTrue(get("bundles?projectKey=APP").body.contains("\"bundleName\":\"CLONE-Autumn\""));
    }

    @Test
    public void anUnknownBundleOrMappingIdAnswersNotFound() {
        // An unknown bundle or mapping id answers 404 with a "Can not find" error item.
        for (String path : new String[] {"/secure/BundleAction!bundleContent.jspa?projectKey=APP&bundleId=999",
                "/secure/BundleAction!releaseNotes.jspa?projectKey=APP&bundleId=999", MAPPINGS + "!releaseNotes.jspa?projectKey=APP&mappingId=999"}) {
            Reply reply = get(path);
            assertEquals(path + " " + reply, 404, reply.status);
            assertTrue(reply.body, reply.body.contains("<li class=\"error\">Can not find"));
        }
        Reply clone = call("admin", "admin", "POST", "/secure/BundleAction!clone.jspa?projectKey=APP&bundleId=999", null);
        assertEquals(clone.toString(), 404, clone.status);
        // Without any bundleId the content page still answers 200 and shows an empty list.
        assertTrue(page("/secure/BundleAction!bundleContent.jspa?projectKey=APP").body.contains("<p>No entries.</p>"));
    }

    // ---- unknown project, permissions

    @Test
    public void anUnknownProjectShowsTheUnknownProjectPage() {
        // An unknown key renders the unknown-project page with 200, which page checks, for each
        // action and for the add form.
        for (String alias : new String[] {"DefineMappingModuleAction", "BundleAction", "SubcomponentsAction", "VersionGraphAction"}) {
            Reply reply = page("/secure/" + alias + "!default.jspa?projectKey=NOPE");
            assertTrue(alias + ": " + reply.body, reply.body.contains("Project NOPE does not exist."));
        }
        assertTrue(page(MAPPINGS + "!input.jspa?projectKey=NOPE").body.contains("Project NOPE does not exist."));
    }

    @Test
    public void aUserWhoMayNotBrowseOrManageSeesThePermissionViolation() {
        // With anonymous browsing off, an anonymous user gets the denial text with status 200.
        InMemoryJira.security().setAnonymousBrowse(false);
        for (String alias : new String[] {"DefineMappingModuleAction", "BundleAction", "VersionGraphAction"}) {
            Reply reply = as(null, "/secure/" + alias + "!default.jspa?projectKey=APP");
            assertEquals(alias + " " + reply, 200, reply.status);
            assertTrue(alias + ": " + reply.body, reply.body.contains(DENIED));
        }
        // fred may browse but not manage, so the add form and the update post both answer the
        // denial text.
        assertTrue(as("fred", MAPPINGS + "!input.jspa?projectKey=APP").body.contains(DENIED));
        assertTrue(call("fred", "fred", "POST", MAPPINGS + "!update.jspa?projectKey=APP&mapping-componentId=10000&mapping-versionId=10003", null).body.contains(DENIED));
        assertTrue(as("fred", "/secure/SubcomponentsAction!default.jspa?projectKey=APP").body.contains(DENIED));
        // The subcomponents page is denied to fred unless readonly=true is asked for.
        Reply readonly = as("fred", "/secure/SubcomponentsAction!default.jspa?projectKey=APP&readonly=true");
        assertTrue(readonly.body, readonly.body.contains("Subcomponents - Application (APP)"));
        // The mappings page itself stays readable for a user who may only browse.
        assertTrue(as("fred", MAPPINGS + "!default.jspa?projectKey=APP").body.contains("Application (APP)"));
    }
}
