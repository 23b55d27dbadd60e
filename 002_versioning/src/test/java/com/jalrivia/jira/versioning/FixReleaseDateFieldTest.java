/*
 * Checks the "Fix Release Date" custom field the plug-in creates when it is enabled. Its type is
 * the "release-date-custom-field" module, its searcher is ReleaseDateCustomFieldSearcher, it sits
 * on the default screen, and another PluginEnabledEvent still leaves exactly one such field. Its
 * value is the earliest release date among an issue's fix versions, and null when there are none.
 * It can be searched with JQL. A component-version mapping posted with its own releaseDate changes
 * the value while syncing of project and component versions is off.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.jalrivia.jira.versioning.cf.ReleaseDateCustomFieldSearcher;
import com.jalrivia.jira.versioning.settings.PluginConfiguration;
import com.jalrivia.jira.versioning.settings.SettingsService;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import standin.Host;
import standin.jira.InMemoryJira;
import standin.jira.MemCustomField;
import standin.jira.MemIssue;
import standin.upm.Licences;

/** Job 36 (002 only): the Fix Release Date field the plug-in creates when it is enabled, its value and its searcher. */
public class FixReleaseDateFieldTest extends PluginTestSupport {
    /**
     * Only the licence needs resetting; the second test turns it on just for posting its mapping.
     */
    @After
    public void noLicence() { Licences.setLicensedForTest(false); }

    @Test
    public void enablingThePluginCreatesTheFieldOnceAndItAnswersTheFirstReleaseDateOfAnIssue() {
        CustomField field = field();
        assertSame(jira.module("release-date-custom-field"), field.getCustomFieldType());
        assertTrue(((MemCustomField) field).getCustomFieldSearcher() instanceof ReleaseDateCustomFieldSearcher);
        assertTrue(Host.get(FieldScreenManager.class).getFieldScreen(FieldScreen.DEFAULT_SCREEN_ID).containsField(field.getId()));
        // A second enable event follows, and field() then asserts there is still only one Fix
        // Release Date field.
        Host.get(EventPublisher.class).publish(new PluginEnabledEvent());
        field();

        assertEquals(day("2024-05-15"), field.getValue(InMemoryJira.issue("APP-1")));
        // The JQL is URL-encoded; the quoted field name and the bare yyyy-MM-dd date must find
        // APP-1 alone.
        Reply reply = get("/rest/api/2/search?jql=" + URLEncoder.encode("\"Fix Release Date\" = 2024-05-15", StandardCharsets.UTF_8));
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.body, reply.body.contains("\"total\":1,") && reply.body.contains("\"key\":\"APP-1\""));
    }

    @Test
    public void theEarliestDateWinsAndAComponentVersionsOwnReleaseDateComesBeforeItsVersions() {
        CustomField field = field();
        MemIssue lib3 = InMemoryJira.issue("LIB-3");
        assertNull(field.getValue(lib3));
        // The versions are deliberately listed with 1.1 first, so the expected 2024-04-01 is the
        // earliest date regardless of list order.
        lib3.setFixVersions(Arrays.asList(version(lib3, "1.1"), version(lib3, "1.0")));
        assertEquals(day("2024-04-01"), field.getValue(lib3));
        // Clearing the fix versions brings the value back to null.
        lib3.setFixVersions(new ArrayList<>());
        assertNull(field.getValue(lib3));

        synchProjectAndComponentVersions(false);
        Licences.setLicensedForTest(true);
        // releaseDate is sent as epoch milliseconds of local midnight, as day() gives it.
        Reply mapping = post("", "{\"componentId\":10000,\"versionId\":10002,\"releaseDate\":" + day("2026-01-01").getTime() + "}");
        assertEquals(mapping.toString(), 201, mapping.status);
        assertEquals(day("2026-01-01"), field.getValue(InMemoryJira.issue("APP-3")));
        // APP-2 is not covered by the new mapping and keeps 2030-01-15.
        assertEquals(day("2030-01-15"), field.getValue(InMemoryJira.issue("APP-2")));
        synchProjectAndComponentVersions(true);
    }

    /** The one Fix Release Date field. */
    private static CustomField field() {
        List<CustomField> fields = new ArrayList<>();
        for (CustomField f : InMemoryJira.customFields()) if (f.getFieldName().equals("Fix Release Date")) fields.add(f);
        assertEquals(fields.toString(), 1, fields.size());
        return fields.get(0);
    }

    private static com.atlassian.jira.project.version.Version version(MemIssue issue, String name) {
        return Host.get(VersionManager.class).getVersion(issue.getProjectId(), name);
    }

    /**
     * The date is parsed at midnight in the JVM's default time zone, because field values are
     * compared with equals against these dates; a bad string becomes an IllegalArgumentException.
     */
    private static Date day(String yyyyMMdd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Only the second-to-last argument varies here; unlike in WorkflowValidatorTest, the returned
     * errors are not checked.
     */
    private static void synchProjectAndComponentVersions(boolean on) {
        SettingsService settings = jira.component(SettingsService.class);
        settings.updatePluginConfiguration(new PluginConfiguration(true, "C0392B", false, true, " (Invalid)", false,
                PluginConfiguration.VersionsInMultiComponentIssues.INTERSECTION,
                PluginConfiguration.NoComponentBehavior.ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED,
                PluginConfiguration.VersionSortStrategy.VERSION_ADD_DATE, true, new String[0], "none", true, true, null, false,
                on, false));
    }
}
