/*
 * Checks the version-mapping workflow validator end to end. The factory module
 * "cmp-version-mapping-validator" gives the designer its velocity parameters and HTML, and turns
 * the designer's posted form into a ValidatorDescriptor. That descriptor is then run through a
 * simulated transition by the ".../validator" module against an in-memory issue. A class-level
 * setup maps component 10000 to versions 10001 and 10002 once over REST. Each test runs licensed
 * with the sixth PluginConfiguration argument on, and both are switched back off afterwards
 * because the Jira instance and its settings are shared.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.settings.PluginConfiguration;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;
import standin.jira.InMemoryJira;
import standin.jira.MemIssue;
import standin.jira.Workflows;
import standin.upm.Licences;

/** Job 37: the workflow validator and its factory, as Jira's workflow designer and a transition call them. */
public class WorkflowValidatorTest extends PluginTestSupport {
    /**
     * Refusal messages start with one of these prefixes, followed by the refused version names
     * joined by commas in the order they were set, e.g. "1.1,2.1".
     */
    private static final String NOT_VALID_FIX = "These fix versions are not valid for the components of the issue: ";
    private static final String NOT_VALID_AFFECTS = "These affects versions are not valid for the components of the issue: ";

    /** Backend (10000) has component versions 1.1 (released) and 2.0 (unreleased); 2.1 is not one of them. */
    @BeforeClass
    public static void mapBackend() {
        // The licence is switched on only around the mapping POSTs, and the finally block turns
        // the static licence state off again even when an assertion fails.
        Licences.setLicensedForTest(true);
        try {
            for (String mapping : new String[] {"{\"componentId\":10000,\"versionId\":10001,\"released\":true}",
                    "{\"componentId\":10000,\"versionId\":10002,\"released\":false}"}) {
                // An empty path posts to the resource root; 201 means the mapping was created, and
                // the reply's text becomes the failure message.
                Reply reply = post("", mapping);
                assertEquals(reply.toString(), 201, reply.status);
            }
        } finally {
            Licences.setLicensedForTest(false);
        }
    }

    @Before
    public void licensedAndStrict() {
        // Both the licence and the setting must be on for the validator to refuse anything, as
        // nothingIsRefusedWhileTheSettingIsOffOrThePluginIsUnlicensed shows.
        Licences.setLicensedForTest(true);
        doNotAllowInvalidVersions(true);
    }

    @After
    public void reset() {
        Licences.setLicensedForTest(false);
        doNotAllowInvalidVersions(false);
    }

    @Test
    public void theDesignerSavesTheValidatorAndATransitionWithAnUnmappedFixVersionIsRefused() {
        // With a null descriptor the designer's input form gets the defaults: versionType
        // "affects" and a Boolean false for the status check.
        Map<String, Object> input = Workflows.velocityParams(factory(), "input-parameters", null);
        assertEquals("affects", input.get("versionType"));
        assertEquals(false, input.get("versionStatusCheck"));

        // The form omits versionStatusCheck because the box is unticked, yet the saved args hold
        // the string "false", while the view parameters hand it back as a Boolean.
        ValidatorDescriptor descriptor = Workflows.save(factory(), form("fix", false));
        assertEquals("fix", descriptor.getArgs().get("versionType"));
        assertEquals("false", descriptor.getArgs().get("versionStatusCheck"));
        Map<String, Object> view = Workflows.velocityParams(factory(), "view", descriptor);
        assertEquals("fix", view.get("versionType"));
        assertEquals(false, view.get("versionStatusCheck"));
        // isActive is true here because the setting and the licence are both on; it turns false
        // once the setting is switched off.
        assertEquals(true, view.get("isActive"));
        assertTrue(Workflows.html(factory(), "view", descriptor).contains("Fix versions"));

        // Backend's mapped versions are 1.1 and 2.0, so a fix version of 2.1 is refused and 2.0
        // passes.
        assertEquals(NOT_VALID_FIX + "2.1", refusal(descriptor, "APP-1", null, "2.1"));
        assertEquals(null, refusal(descriptor, "APP-1", null, "2.0"));
    }

    @Test
    public void theStatusCheckWantsReleasedAffectsAndUnreleasedFixVersions() {
        ValidatorDescriptor affects = Workflows.save(factory(), form("affects", true));
        ValidatorDescriptor fix = Workflows.save(factory(), form("fix", true));
        assertEquals("true", fix.getArgs().get("versionStatusCheck"));
        assertEquals(true, Workflows.velocityParams(factory(), "edit-parameters", fix).get("versionStatusCheck"));

        // With the status check on, affects versions must be released: 1.1 (released) passes and
        // 2.0 (unreleased) is refused. The same 2.0 passes under a descriptor saved without the
        // check.
        assertEquals(null, refusal(affects, "APP-1", "1.1", null));
        assertEquals(NOT_VALID_AFFECTS + "2.0", refusal(affects, "APP-1", "2.0", null));
        assertEquals(null, refusal(Workflows.save(factory(), form("affects", false)), "APP-1", "2.0", null));
        // Fix versions must be unreleased: 2.0 passes. 1.1 is refused for being released and 2.1
        // for being unmapped, and both are named in one message.
        assertEquals(null, refusal(fix, "APP-1", null, "2.0"));
        assertEquals(NOT_VALID_FIX + "1.1,2.1", refusal(fix, "APP-1", null, "1.1,2.1"));
    }

    @Test
    public void nothingIsRefusedWhileTheSettingIsOffOrThePluginIsUnlicensed() {
        ValidatorDescriptor fix = Workflows.save(factory(), form("fix", false));
        doNotAllowInvalidVersions(false);
        // Switching the setting off marks the saved validator inactive in its view, and it no
        // longer refuses the unmapped 2.1.
        assertEquals(false, Workflows.velocityParams(factory(), "view", fix).get("isActive"));
        assertTrue(Workflows.html(factory(), "view", fix).contains("Inactive"));
        assertEquals(null, refusal(fix, "APP-1", null, "2.1"));

        doNotAllowInvalidVersions(true);
        // With the setting back on but the plug-in unlicensed, nothing is refused either.
        Licences.setLicensedForTest(false);
        assertEquals(null, refusal(fix, "APP-1", null, "2.1"));
    }

    // ---- helpers

    private static WorkflowPluginValidatorFactory factory() {
        return (WorkflowPluginValidatorFactory) jira.module("cmp-version-mapping-validator");
    }

    /** The validator's form as the designer posts it (the status check box only when ticked). */
    private static Map<String, Object> form(String versionType, boolean statusCheck) {
        Map<String, Object> form = new HashMap<>();
        // Each value is a String[] because that is how the designer posts form parameters.
        form.put("versionType", new String[] {versionType});
        if (statusCheck) form.put("versionStatusCheck", new String[] {"true"});
        return form;
    }

    /** The message the validator refuses a transition of the issue with, or null; the versions (comma-separated names)
     *  are what the user set on the transition screen (null: kept). */
    private static String refusal(ValidatorDescriptor descriptor, String issueKey, String affects, String fix) {
        MemIssue issue = InMemoryJira.issue(issueKey);
        // A null argument leaves the issue's current versions as they are.
        if (affects != null) issue.setAffectedVersions(versions(issue, affects));
        if (fix != null) issue.setFixVersions(versions(issue, fix));
        try {
            Workflows.transition((Validator) jira.module("cmp-version-mapping-validator/validator"), descriptor, issue, InMemoryJira.user("admin"));
            return null;
        } catch (InvalidInputException e) {
            return e.getMessage();
        }
    }

    private static List<com.atlassian.jira.project.version.Version> versions(MemIssue issue, String names) {
        List<com.atlassian.jira.project.version.Version> out = new ArrayList<>();
        // Names are split on commas without trimming and looked up in the issue's own project.
        for (String name : names.split(",")) out.add(Host.get(VersionManager.class).getVersion(issue.getProjectId(), name));
        return out;
    }

    private static void doNotAllowInvalidVersions(boolean on) {
        SettingsService settings = jira.component(SettingsService.class);
        // updatePluginConfiguration returns the errors it found, so an empty result means the
        // configuration was accepted. Only the sixth argument varies here; the second-to-last true
        // is the flag FixReleaseDateFieldTest toggles.
        assertTrue(settings.updatePluginConfiguration(new PluginConfiguration(true, "C0392B", false, true, " (Invalid)", on,
                PluginConfiguration.VersionsInMultiComponentIssues.INTERSECTION,
                PluginConfiguration.NoComponentBehavior.ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED,
                PluginConfiguration.VersionSortStrategy.VERSION_ADD_DATE, true, new String[0], "none", true, true, null, false,
                true, false)).size() == 0);
    }
}
