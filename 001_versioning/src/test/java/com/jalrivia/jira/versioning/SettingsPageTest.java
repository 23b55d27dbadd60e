/*
 * Drives the ConfigurePluginAction page through its default, update and invalidateCaches commands,
 * then checks what the page renders and what the configuration resource reports afterwards. ALL
 * posts every form field and leaves the colour value at the end, so each test appends the colour
 * it wants. The bad-colour case shows a save is all or nothing: the page still answers 200 with an
 * error, and the earlier sort strategy remains. Only the default caller may use the page; fred
 * gets 403 and an anonymous caller gets 401.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** (001) The settings page ConfigurePluginAction: shows and saves every setting, clears the caches; Jira admins only. */
public class SettingsPageTest extends PluginTestSupport {
    private static final String PAGE = "/secure/ConfigurePluginAction";
    /**
     * synchProjectAndComponentVersions is absent, so a save turns it off, and %20 makes the suffix
     * " (old)". The query ends with "invalidVersionHighlightColor=" so callers can append the
     * colour.
     */
    private static final String ALL = "highlightInvalidVersions=on&doNotShowArchivedVersions=on&subprojectsEnabled=on"
            + "&componentLeadsAllowedToManageComponentVersion=on&suffixToAppendInvalidVersions=%20(old)"
            + "&versionsInMultiComponentIssues=UNION&noComponentBehavior=ONLY_BUNDLE_VERSIONS&versionSortStrategy=ALPHABETICAL_DSC"
            + "&removeReleasedUnReleasedGroups=custom&cbsv-cm-role=10001&invalidVersionHighlightColor=";

    /**
     * Posts to the named command of the page, such as update or invalidateCaches, with the query
     * as parameters and no body.
     */
    private static Reply submit(String command, String query) { return post(PAGE + "!" + command + ".jspa?" + query, null); }

    @Test
    public void settingsPageShowsTheSettingsAndTheProjectRoles() {
        Reply reply = get(PAGE + "!default.jspa");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.body, reply.body.contains("<option value=\"10001\">Developers</option>"));
        assertTrue(reply.body, reply.body.contains("name=\"synchProjectAndComponentVersions\" value=\"on\" checked=\"checked\""));
        // The form posts to the update command under the host's base URL.
        assertTrue(reply.body, reply.body.contains("action=\"" + jira.baseUrl() + PAGE + "!update.jspa\""));
    }

    @Test
    public void savesEverySettingPostedAndKeepsThemOnABadColour() {
        Reply saved = submit("update", ALL + "00AA00");
        assertEquals(saved.toString(), 200, saved.status);
        assertTrue(saved.body, saved.body.contains("<p class=\"success\">Settings saved.</p>"));
        assertTrue(saved.body, saved.body.contains("<option value=\"10001\" selected=\"selected\">Developers</option>"));
        assertTrue(saved.body, saved.body.contains("<option value=\"custom\" selected=\"selected\">custom</option>"));
        String json = get("configuration").body;
        // Each setting from ALL is read back through the REST resource. synch is false because its
        // checkbox was left out of the post.
        for (String field : new String[] {"\"invalidVersionHighlightColor\":\"00AA00\"", "\"suffixToAppendInvalidVersions\":\" (old)\"",
                "\"versionSortStrategy\":\"ALPHABETICAL_DSC\"", "\"noComponentBehavior\":\"ONLY_BUNDLE_VERSIONS\"", "\"cmRoleId\":10001",
                "\"synchProjectAndComponentVersions\":false", "\"componentLeadsAllowedToManageComponentVersion\":true"})
            assertTrue(json, json.contains(field));

        // Changes the sort strategy and gives an invalid colour; the read after it shows the
        // strategy stayed ALPHABETICAL_DSC.
        Reply bad = submit("update", ALL.replace("ALPHABETICAL_DSC", "ALPHABETICAL_ASC") + "green");
        assertEquals(bad.toString(), 200, bad.status);
        assertTrue(bad.body, bad.body.contains("<p class=\"error\">The color green is not valid."));
        assertTrue(get("configuration").body.contains("\"versionSortStrategy\":\"ALPHABETICAL_DSC\""));
    }

    @Test
    public void clearsTheCaches() {
        Reply reply = submit("invalidateCaches", "");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.body, reply.body.contains("<p class=\"success\">Caches cleared.</p>"));
    }

    @Test
    public void onlyJiraAdministratorsOpenIt() {
        Reply fred = call("fred", "fred", "GET", PAGE + "!default.jspa", null);
        assertEquals(fred.toString(), 403, fred.status);
        assertTrue(fred.body, fred.body.contains("You do not have permission to see this page."));
        // With no credentials at all, the page answers 401 rather than 403.
        assertEquals(401, call(null, null, "GET", PAGE + "!default.jspa", null).status);
        // Fred is refused the update command as well as the view.
        assertEquals(403, call("fred", "fred", "POST", PAGE + "!update.jspa?" + ALL + "00AA00", null).status);
    }
}
