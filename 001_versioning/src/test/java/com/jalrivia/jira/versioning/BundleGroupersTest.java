/*
 * Checks the two Structure groupers that put an issue row into folder groups named after bundles,
 * one by fix version and one by affects version. Each test runs licensed and turns the licence off
 * afterwards. Rows are built by hand, and the grouper functions come from the plug-in modules
 * registered in the in-memory Jira.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;

import com.almworks.jira.structure.api.forest.item.ItemListBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.issue.Issue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.jira.InMemoryJira;
import standin.upm.Licences;

/** Job 38: the Structure groupers group issue rows by the bundles of their affects / fix versions. */
public class BundleGroupersTest extends PluginTestSupport {
    /**
     * Prefix that a folder item identity shows in toString; the assertions compare these whole
     * strings.
     */
    private static final String FOLDER = "com.almworks.jira.structure:type-folder/";

    @Before
    public void license() { Licences.setLicensedForTest(true); }

    @After
    public void unlicense() { Licences.setLicensedForTest(false); }

    /**
     * getItem hands back the item only when it is of the requested class, so a row built with a
     * null item gives null for any class.
     */
    private static StructureRow row(String type, String id, Object item) {
        return new StructureRow() {
            @SuppressWarnings("unchecked")
            public <I> I getItem(Class<I> c) { return c.isInstance(item) ? (I) item : null; }
            public ItemIdentity getItemId() { return ItemIdentity.stringId(type, id); }
        };
    }

    private static StructureRow issueRow(String key) {
        Issue issue = InMemoryJira.issue(key);
        return row("com.almworks.jira.structure:type-issue", String.valueOf(issue.getId()), issue);
    }

    /**
     * Looks the grouper up by its module key and builds its function with no parameters and an
     * empty generation context.
     */
    private static StructureGenerator.Grouper.GrouperFunction function(String key) {
        StructureGenerator.Grouper grouper = (StructureGenerator.Grouper) jira.module(key);
        return grouper.createGrouperFunction(Collections.emptyMap(), new StructureGenerator.GenerationContext() { });
    }

    @Test
    public void groupsIssueRowsByAffectsAndFixedInBundle() {
        // A bundle built from version 10002 is expected to show as "Two (2.0)". "Old" instead gets
        // its version through a content of component 10000 with version 10000.
        post("bundles", "{\"bundleName\":\"Two\",\"versionId\":10002}");
        int old = BundleJobsTest.id(post("bundles", "{\"bundleName\":\"Old\",\"projectKey\":\"APP\"}"));
        post("bundles/" + old + "/components", "{\"componentId\":10000,\"versionId\":10000}");

        StructureGenerator.Grouper.GrouperFunction fixedIn = function("fixed-in-bundle-grouper");
        assertEquals("[" + FOLDER + "Two (2.0)]", fixedIn.getGroups(issueRow("APP-2")).toString());
        assertEquals("[" + FOLDER + "None]", fixedIn.getGroups(issueRow("APP-1")).toString());
        // A folder row carries no issue, so the grouper answers Not applicable rather than None.
        assertEquals("[" + FOLDER + "Not applicable]", fixedIn.getGroups(row("com.almworks.jira.structure:type-folder", "x", null)).toString());

        StructureGenerator.Grouper.GrouperFunction affects = function("affects-bundle-grouper");
        assertEquals("[" + FOLDER + "Old]", affects.getGroups(issueRow("APP-1")).toString());
        assertEquals("[" + FOLDER + "None]", affects.getGroups(issueRow("APP-2")).toString());
        assertEquals(false, affects.isExclusiveGroup(ItemIdentity.stringId("com.almworks.jira.structure:type-folder", "Old")));

        List<ItemIdentity> rows = new ArrayList<>();
        // The method reference is cast to the builder type so that the list collects each group
        // row the grouper emits.
        affects.createGroupRows(affects.getGroups(issueRow("APP-1")), (ItemListBuilder) rows::add);
        assertEquals("[" + FOLDER + "Old]", rows.toString());
    }
}
