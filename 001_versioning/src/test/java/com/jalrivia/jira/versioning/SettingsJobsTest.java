/*
 * Exercises the settings REST resource at configuration: reading the defaults, changing them with
 * PUT, refusing non-administrators and a bad colour, and the effects a change has elsewhere. A
 * change shows in later answers. Switching the multi-component rule to UNION widens
 * applicable_versions, turning sync off stops descriptions being copied to project versions, and a
 * configuration-management role lends project-admin rights. After each test the hook puts an empty
 * object, which brings back the defaults the first test reads, and switches the licence off, so
 * the tests can run in any order.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.project.version.VersionManager;
import java.util.concurrent.CompletableFuture;
import org.junit.After;
import org.junit.Test;
import standin.Host;
import standin.jira.InMemoryJira;
import standin.upm.Licences;

/** Job 25 (001 only: the settings REST resource is 001's): GET and PUT /configuration. */
public class SettingsJobsTest extends PluginTestSupport {
    /**
     * An empty object resets the stored settings. Asserting 200 means a failed reset breaks this
     * test instead of leaking into the next one.
     */
    @After
    public void defaults() {
        Licences.setLicensedForTest(false);
        assertEquals(200, put("configuration", "{}").status);
    }

    @Test
    public void anAdministratorReadsAndChangesTheSettings() {
        Reply before = get("configuration");
        assertEquals(before.toString(), 200, before.status);
        assertTrue(before.body, before.body.contains("\"synchProjectAndComponentVersions\":true")
                && before.body.contains("\"donNotShowArchivedVersions\":true") && before.body.contains("\"cmRoleId\":null"));

        // The colour is sent with a leading # and read back without it, as the next read shows:
        // "#1a2b3c" comes back as "1a2b3c".
        Reply changed = put("configuration", "{\"invalidVersionHighlightColor\":\"#1a2b3c\",\"synchProjectAndComponentVersions\":false,"
                + "\"donNotShowArchivedVersions\":false,\"cmRoleId\":10001,\"versionsInMultiComponentIssues\":\"UNION\"}");
        assertEquals(changed.toString(), 200, changed.status);
        Reply after = get("configuration");
        assertTrue(after.body, after.body.contains("\"invalidVersionHighlightColor\":\"1a2b3c\"")
                && after.body.contains("\"synchProjectAndComponentVersions\":false") && after.body.contains("\"donNotShowArchivedVersions\":false")
                && after.body.contains("\"cmRoleId\":10001") && after.body.contains("\"versionsInMultiComponentIssues\":\"UNION\""));
    }

    @Test
    public void onlyJiraAdministratorsChangeTheSettingsAndAnInvalidColourIsRefused() {
        String json = "{\"invalidVersionHighlightColor\":\"ABC\",\"subcomponentsEnabled\":false}";
        // A non-administrator and an anonymous caller both get 403, even though this body is
        // valid.
        assertEquals(403, call("fred", "fred", "PUT", "configuration", json).status);
        assertEquals(403, call(null, null, "PUT", "configuration", json).status);
        // Five digits breaks the three-or-six rule. The whole body is refused, so
        // subcomponentsEnabled in it stays true, as the next read checks.
        Reply refused = put("configuration", "{\"invalidVersionHighlightColor\":\"12345\",\"subcomponentsEnabled\":false}");
        assertEquals(refused.toString(), 400, refused.status);
        assertEquals("{\"errors\":{\"invalidVersionHighlightColor\":"
                + "\"The color 12345 is not valid. Use three or six hexadecimal digits, for example C0392B.\"}}", refused.body);
        assertTrue(get("configuration").body.contains("\"subcomponentsEnabled\":true"));
        // "ABC" is three hex digits, so the same body the other callers sent is accepted from an
        // administrator.
        assertEquals(200, put("configuration", json).status);
        // The anonymous GET still returns the settings, so reading them needs no login while
        // changing them does.
        assertTrue(call(null, null, "GET", "configuration", null).body.contains("\"subcomponentsEnabled\":false"));
    }

    @Test
    public void aChangeDropsTheCachedApplicableVersionsAndLaterAnswersFollowIt() {
        Licences.setLicensedForTest(true);
        // Mappings can be created only because the licence was switched on above; the trailing
        // comments name the component and version.
        assertEquals(201, post("", "{\"componentId\":10000,\"versionId\":10002}").status); // Backend 2.0
        assertEquals(201, post("", "{\"componentId\":10002,\"versionId\":10003}").status); // Database 2.1
        String backendAndDatabase = "applicable_versions?projectId=10000&selectedComponentIds=10000&selectedComponentIds=10002";
        Reply intersection = get(backendAndDatabase);
        // Under the default rule neither 2.0 nor 2.1 is offered for the two components together.
        // After the PUT below, both are, which also shows the earlier cached answer was dropped.
        assertFalse(intersection.body, intersection.body.contains("\"name\":\"2.0\"") || intersection.body.contains("\"name\":\"2.1\""));

        assertEquals(200, put("configuration", "{\"versionsInMultiComponentIssues\":\"UNION\"}").status);
        Reply union = get(backendAndDatabase);
        assertTrue(union.body, union.body.contains("\"name\":\"2.0\"") && union.body.contains("\"name\":\"2.1\""));

        // a new component version's description goes to its project version only while they are kept in sync
        VersionManager versions = Host.get(VersionManager.class);
        assertEquals(201, post("", "{\"componentId\":10004,\"versionId\":10006,\"description\":\"Utils 2.0\"}").status);
        // Sync is on by default, so the mapping's description is written to project version 10006.
        assertEquals("Utils 2.0", versions.getVersion(10006L).getDescription());
        assertEquals(200, put("configuration", "{\"synchProjectAndComponentVersions\":false}").status);
        assertEquals(201, post("", "{\"componentId\":10003,\"versionId\":10005,\"description\":\"Core 1.1\"}").status);
        // With sync off, version 10005 keeps its description "Fixes" instead of taking "Core 1.1".
        assertEquals("Fixes", versions.getVersion(10005L).getDescription());
    }

    @Test
    public void theConfigurationManagementRoleGivesItsMembersTheProjectAdministratorsRights() {
        String appVersion = "{\"name\":\"3.0\",\"project\":\"APP\"}";
        assertEquals(403, call("fred", "fred", "POST", "version", appVersion).status);
        // Role 10001 is Developers, which holds fred in APP but not in LIB, so the same role gives
        // him rights in APP only.
        assertEquals(200, put("configuration", "{\"cmRoleId\":10001}").status); // Developers: fred in APP, not in LIB
        assertEquals(201, call("fred", "fred", "POST", "version", appVersion).status);
        assertEquals(403, call("fred", "fred", "POST", "version", "{\"name\":\"3.0\",\"project\":\"LIB\"}").status);
        // Resetting the settings clears the role, and fred is refused again.
        assertEquals(200, put("configuration", "{}").status);
        assertEquals(403, call("fred", "fred", "POST", "version", "{\"name\":\"3.1\",\"project\":\"APP\"}").status);
    }

    @Test
    public void theAnswerCarriesTheUsersOwnStoredPreferences() {
        // Stores fred's preference straight in the preferences store. His answer carries it as
        // userPreferences, while the default caller, with nothing stored, gets true.
        InMemoryJira.preferences().preferences(InMemoryJira.user("fred")).setText("cbsv_auto_select_subcomponents", "{\"autoSelectSubcomponents\":false}");
        assertTrue(call("fred", "fred", "GET", "configuration", null).body.contains("\"userPreferences\":{\"autoSelectSubcomponents\":false}"));
        assertTrue(get("configuration").body.contains("\"userPreferences\":{\"autoSelectSubcomponents\":true}"));
        // asked at the same time, each user still gets their own
        CompletableFuture<Boolean> fred = CompletableFuture.supplyAsync(() -> eachAnswerCarries("fred", false));
        assertTrue(eachAnswerCarries("admin", true));
        assertTrue(fred.join());
    }

    /**
     * Asks 200 times as the given user and returns false at the first answer whose userPreferences
     * does not match autoSelect; it returns true only if all 200 match.
     */
    private static boolean eachAnswerCarries(String user, boolean autoSelect) {
        for (int i = 0; i < 200; i++) {
            String body = call(user, user, "GET", "configuration", null).body;
            if (!body.contains("\"userPreferences\":{\"autoSelectSubcomponents\":" + autoSelect + "}")) return false;
        }
        return true;
    }
}
