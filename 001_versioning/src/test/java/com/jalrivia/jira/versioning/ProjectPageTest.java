/*
 * Drives the project browse page and its tab panels over HTTP and checks what they render: mapping
 * rows added through the define-mapping action, an add link the default caller sees and fred does
 * not, and the project links and summary panel. The last test hides LIB's fixVersions field and
 * then its components field. The plug-in's entries stay while either field is visible, and vanish,
 * with 404 tabs, once both are hidden. The licence and the hidden fields are global state, so they
 * are put back after each test.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import standin.jira.InMemoryJira;
import standin.upm.Licences;

/** The project page: the plug-in's tabs (CBSVProjectTabPanel, DefineMappingModuleAction as a tab), its links and summary
 *  panel, each shown while IsConfigurationManagementAvailableCondition (field visibility) holds. */
public class ProjectPageTest extends PluginTestSupport {
    /**
     * Prefix of the selectedTab query; appending a tab module key selects that tab, as in TAB +
     * "cbsv-project-tab-panel".
     */
    private static final String TAB = "?selectedTab=com.jalrivia.jira.versioning:";
    /**
     * Id of the LIB project, the id the field-visibility calls hide fields under.
     */
    private static final Long LIB = 10001L;

    /**
     * Runs after every test, failed or not, so the next test starts with the licence off and both
     * LIB fields visible.
     */
    @After
    public void reset() {
        Licences.setLicensedForTest(false);
        InMemoryJira.customFieldManager().setFieldHidden(LIB, "fixVersions", false);
        InMemoryJira.customFieldManager().setFieldHidden(LIB, "components", false);
    }

    @Test
    public void bothTabsShowTheProjectsComponentVersions() {
        Licences.setLicensedForTest(true);
        // The licence is switched on first; the action then maps component 10003 to version 10005
        // with a description and answers with a 302 redirect.
        Reply added = post("/secure/DefineMappingModuleAction!update.jspa?projectKey=LIB&mapping-componentId=10003&mapping-versionId=10005&mapping-description=Tabbed", null);
        assertEquals(added.toString(), 302, added.status);
        for (String tab : new String[] {"cbsv-project-tab-panel", "define-mapping-tab-panel"}) {
            Reply reply = get("/browse/LIB" + TAB + tab);
            assertEquals(tab + " " + reply, 200, reply.status);
            // Both tab panels show the same project heading and the same component and version
            // rows, so one loop checks both of them.
            assertTrue(tab + ": " + reply.body, reply.body.contains(" - Library</h2>"));
            assertTrue(tab + ": " + reply.body, reply.body.contains("<tr><td>Core</td><td>1.1</td>"));
        }
        // The description column is checked on the first tab only.
        assertTrue(get("/browse/LIB" + TAB + "cbsv-project-tab-panel").body.contains("<td>Tabbed</td>"));
    }

    @Test
    public void onlyManagersGetTheAddLinkOnTheTab() {
        String add = "DefineMappingModuleAction!input.jspa?projectKey=APP";
        // The default caller gets the add link. Fred, asking through call, still gets the tab with
        // a 200, but without the link.
        assertTrue(get("/browse/APP" + TAB + "cbsv-project-tab-panel").body.contains(add));
        Reply fred = call("fred", "fred", "GET", "/browse/APP" + TAB + "cbsv-project-tab-panel", null);
        assertEquals(fred.toString(), 200, fred.status);
        assertTrue(fred.body, fred.body.contains("Component Versions - Application"));
        assertFalse(fred.body, fred.body.contains(add));
    }

    @Test
    public void projectPageShowsTheLinksAndTheSummaryPanel() {
        Reply reply = get("/browse/APP");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.body, reply.body.contains("/secure/VersionGraphAction!default.jspa?projectKey=APP\">Version Graph</a>"));
        assertTrue(reply.body, reply.body.contains(TAB + "cbsv-project-tab-panel"));
        // (?s) lets . cross line breaks, so the subprojects link may sit on a later line, as long
        // as it comes after the summary div.
        assertTrue(reply.body, reply.body.matches("(?s).*<div class=\"cbsv-project-summary\">.*/secure/SubprojectsConfigurationAction!default.jspa\\?projectKey=APP.*"));
    }

    @Test
    public void hidingBothVersionAndComponentFieldsHidesTabsLinksAndPanels() {
        InMemoryJira.customFieldManager().setFieldHidden(LIB, "fixVersions", true);
        // With only fixVersions hidden, components is still visible, so the bundle link and the
        // tab remain.
        assertTrue(get("/browse/LIB").body.contains("BundleAction!default.jspa?projectKey=LIB"));
        assertEquals(200, get("/browse/LIB" + TAB + "cbsv-project-tab-panel").status);

        InMemoryJira.customFieldManager().setFieldHidden(LIB, "components", true);
        String page = get("/browse/LIB").body;
        assertFalse(page, page.contains("projectKey=LIB"));
        assertFalse(page, page.contains(TAB));
        assertEquals(404, get("/browse/LIB" + TAB + "cbsv-project-tab-panel").status);
        assertEquals(404, get("/browse/LIB" + TAB + "define-mapping-tab-panel").status);
        // Hiding is per project: APP, whose fields were not touched, keeps its links.
        assertTrue(get("/browse/APP").body.contains("BundleAction!default.jspa?projectKey=APP"));
    }
}
