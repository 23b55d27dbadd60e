/*
 * Tests the version graph. REST resources link versions (one version containing another) and query
 * the graph, the JQL version functions run through the search resource, listeners drop links when
 * versions or projects go, and versions are sorted by name. Each test builds its own project
 * through project(). Keys VGA, VGB and so on come from a shared counter, and issue n is fixed in
 * version n, so search results map straight to versions. Helpers pull names and issue keys out of
 * reply bodies with regular expressions. The licence is switched off after each test, and the sort
 * strategy is removed in a finally block.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersion;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import standin.Host;
import standin.jira.InMemoryJira;
import standin.jira.MemIssue;
import standin.jira.MemJira;
import standin.upm.Licences;

/** Jobs 23, 24 (version graph REST), 33 (its JQL functions through the search) and the graph's listeners (39). */
public class VersionGraphJobsTest extends PluginTestSupport {
    /**
     * Counts the projects made so far, so each new project gets a new key letter. It is static, so
     * the count carries across test instances.
     */
    private static int projects;

    @After
    public void unlicense() { Licences.setLicensedForTest(false); }

    /** A fresh project with the given versions, in that order, and an issue fixed in each: issue n in version n. */
    private static List<Version> project(String... versionNames) {
        MemJira store = InMemoryJira.store();
        // The counter picks the letter: the first project is VGA, the second VGB.
        String key = "VG" + (char) ('A' + projects++);
        Project project = store.createProject(key, "Graph " + key, "admin", null);
        List<Version> versions = new ArrayList<>();
        for (String name : versionNames) {
            Version version = store.createVersion(name, null, null, null, project.getId(), null);
            MemIssue issue = store.createIssue(key, "fixed in " + name, null);
            issue.setFixVersions(Collections.singletonList(version));
            // Saves the fix version through the store, so the search can find the issue by it.
            store.updateIssue(null, issue, null);
            versions.add(version);
        }
        return versions;
    }

    private static Reply link(Version version, Version contained) {
        // The first version contains the second; the ids go into the JSON body.
        return post("versionGraph", "{\"versionId\":" + version.getId() + ",\"containedVersionId\":" + contained.getId() + "}");
    }

    private static String key(Version version) { return version.getProject().getKey(); }

    /** The keys of the issues the JQL finds, sorted, comma separated. */
    private static String search(String jql) {
        // The JQL is URL-encoded so its quotes, spaces and parentheses survive the query string.
        Reply reply = get("/rest/api/2/search?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8));
        assertEquals(jql + ": " + reply, 200, reply.status);
        TreeSet<String> keys = new TreeSet<>();
        // Collects every issue key in the body. The TreeSet sorts them and drops duplicates, so
        // the result does not depend on search order.
        Matcher m = Pattern.compile("\"key\":\"([A-Z]+-\\d+)\"").matcher(reply.body);
        while (m.find()) keys.add(m.group(1));
        return String.join(",", keys);
    }

    /** The version names in a reply, in order. */
    private static List<String> names(Reply reply, String field) {
        List<String> names = new ArrayList<>();
        // Matches "field":"value" pairs in body order, for example every versionName; a value
        // cannot contain a quote.
        Matcher m = Pattern.compile("\"" + field + "\":\"([^\"]+)\"").matcher(reply.body);
        while (m.find()) names.add(m.group(1));
        return names;
    }

    private static String sortedNames(String path) {
        Reply reply = get(path);
        assertEquals(path + ": " + reply, 200, reply.status);
        // Sorted and deduplicated, so a reply naming 2.0, 1.0, 2.0 gives "1.0,2.0".
        return String.join(",", new TreeSet<>(names(reply, "versionName")));
    }

    // ---------------------------------------------------------------- job 23: link and unlink

    @Test
    public void linksAndUnlinksVersionsByIdAndByPair() {
        List<Version> v = project("1.0", "2.0", "3.0");
        Reply created = link(v.get(2), v.get(1));
        assertEquals(created.toString(), 201, created.status);
        assertTrue(created.body, created.body.contains("\"versionName\":\"3.0\"") && created.body.contains("\"containedVersionName\":\"2.0\""));
        assertEquals(201, link(v.get(1), v.get(0)).status);
        // Containment is followed through the chain: 3.0 reaches 1.0 through 2.0.
        assertEquals("1.0,2.0", sortedNames("versionGraph/containedVersions/" + v.get(2).getId()));

        // Takes the first "id" in the creation reply as the id of the 3.0→2.0 link. Since the path
        // to 1.0 ran through that link, 3.0 contains nothing once it is deleted.
        Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(created.body);
        assertTrue(created.body, id.find());
        assertEquals(200, delete("versionGraph/" + id.group(1)).status);
        assertEquals("", sortedNames("versionGraph/containedVersions/" + v.get(2).getId()));

        // The other link is deleted by its pair of version ids instead of by its id.
        assertEquals(200, delete("versionGraph?versionId=" + v.get(1).getId() + "&containedVersionId=" + v.get(0).getId()).status);
        assertEquals("", sortedNames("versionGraph/containingVersions/" + v.get(0).getId()));
    }

    @Test
    public void refusesLinksThatMakeACycleRepeatAPairCrossProjectsOrNameNoVersion() {
        List<Version> v = project("1.0", "2.0", "3.0");
        List<Version> other = project("1.0");
        assertEquals(201, link(v.get(2), v.get(1)).status);
        assertEquals(201, link(v.get(1), v.get(0)).status);
        // 1.0 containing 3.0 would close the loop 3.0→2.0→1.0→3.0, and it is refused with the same
        // message as a self-link.
        assertRefused(link(v.get(0), v.get(2)), "A version can't contain itself, versionId:" + v.get(0).getId());
        assertRefused(link(v.get(1), v.get(1)), "A version can't contain itself, versionId:" + v.get(1).getId());
        // Adding an existing pair again is refused, with the container's id in the message.
        assertRefused(link(v.get(2), v.get(1)), "This version pair is already added. versionId:" + v.get(2).getId());
        // other is a separate project, so linking across to it is refused.
        assertRefused(link(v.get(2), other.get(0)), "Two versions should have the same project: versionId:" + v.get(2).getId());
        assertRefused(post("versionGraph", "{\"versionId\":99999,\"containedVersionId\":" + v.get(0).getId() + "}"),
                "No version with version id:99999");
    }

    private static void assertRefused(Reply reply, String message) {
        assertEquals(reply.toString(), 400, reply.status);
        assertTrue(reply.body, reply.body.contains(message));
    }

    // ---------------------------------------------------------------- job 24: explore

    @Test
    public void exploresTheGraphOfAProject() {
        List<Version> v = project("1.0", "1.1", "2.0", "2.1");
        // Builds the chain 2.1→2.0→1.1→1.0.
        link(v.get(3), v.get(2));
        link(v.get(2), v.get(1));
        link(v.get(1), v.get(0));
        String project = key(v.get(0));
        long projectId = v.get(0).getProjectId();

        Reply graph = get("versionGraph/" + project);
        assertEquals(graph.toString(), 200, graph.status);
        // The graph starts at the top version, 2.1, and names the versions from the top down.
        assertTrue(graph.body, graph.body.startsWith("[{\"version\":{\"versionId\":" + v.get(3).getId()));
        assertEquals(List.of("2.1", "2.0", "1.1", "1.0"), names(graph, "versionName"));
        // The project key and the project id give the same graph.
        assertEquals(graph.body, get("versionGraph/" + projectId).body);

        Reply list = get("versionGraph/asList/" + projectId);
        // asList gives each link's version and contained version in turn: three links make six
        // names, so the inner versions appear twice.
        assertEquals(List.of("2.1", "2.0", "2.0", "1.1", "1.1", "1.0"), names(list, "versionName"));

        assertEquals("1.0,1.1,2.0", sortedNames("versionGraph/containedVersions/" + v.get(3).getId()));
        assertEquals("1.1,2.0,2.1", sortedNames("versionGraph/containingVersions/" + v.get(0).getId()));
        // For 1.1 this answers every other version in the chain, the two above it and the one
        // below.
        assertEquals("1.0,2.0,2.1", sortedNames("versionGraph/unApplicableVersions/" + v.get(1).getId()));
        // From 2.1 down to 1.1 the answer holds both ends and 2.0, but not 1.0.
        assertEquals("1.1,2.0,2.1", sortedNames("versionGraph/versionsBetween?startVersionId=" + v.get(3).getId()
                + "&endVersionId=" + v.get(1).getId()));
    }

    @Test
    public void answersTheApplicableVersionsOfAComponent() {
        List<Version> v = project("1.0", "2.0");
        long component = InMemoryJira.store().create("Engine", null, null, 0L, v.get(0).getProjectId()).getId();
        // A new component with no mappings has an empty list of applicable versions.
        assertEquals("[]", get("versionGraph/applicableVersions/" + component).body);
        Licences.setLicensedForTest(true);
        // The empty path posts a mapping to the resource root, which works only once the licence
        // is on.
        Reply mapping = post("", "{\"componentId\":" + component + ",\"versionId\":" + v.get(1).getId() + "}");
        assertEquals(mapping.toString(), 201, mapping.status);
        Reply applicable = get("versionGraph/applicableVersions/" + component);
        assertEquals(applicable.toString(), 200, applicable.status);
        // Only the mapped version 2.0 is applicable, not 1.0.
        assertTrue(applicable.body, applicable.body.contains("\"id\":" + v.get(1).getId()) && !applicable.body.contains("\"id\":" + v.get(0).getId()));
    }

    @Test
    public void theGraphOfAProjectHoldsOnlyItsOwnVersionsAndUnknownOnesAnswerNotFound() {
        List<Version> v = project("5.0", "6.0");
        link(v.get(1), v.get(0));
        assertEquals(List.of("6.0", "5.0"), names(get("versionGraph/" + key(v.get(0))), "versionName"));
        // Each graph endpoint answers 404 for a project key or version id it doesn't know.
        assertEquals(404, get("versionGraph/NOSUCH").status);
        assertEquals(404, get("versionGraph/asList/99999").status);
        assertEquals(404, get("versionGraph/containedVersions/99999").status);
        assertEquals(404, get("versionGraph/containingVersions/99999").status);
        assertEquals(404, get("versionGraph/unApplicableVersions/99999").status);
        assertEquals(404, get("versionGraph/versionsBetween?startVersionId=99999&endVersionId=" + v.get(0).getId()).status);
    }

    // ---------------------------------------------------------------- job 33: JQL functions through the search

    @Test
    public void searchesThroughAVersionFunction() {
        // Runs on the seeded APP project instead of one built by project().
        assertEquals("APP-2,APP-3,APP-4", search("project=APP AND fixVersion in geVersion(\"2.0\")"));
    }

    @Test
    public void functionsFollowTheGraphWhenTheProjectHasLinksElseTheSemanticOrderWithNumbersAsNumbers() {
        // Issues 1 to 4 are fixed in 1.9, 1.10, 2.0 and 10.0. With no links, numbers compare as
        // numbers, 1.9 < 1.10 < 2.0 < 10.0, so gtVersion("1.9") finds issues 2, 3 and 4.
        List<Version> v = project("1.9", "1.10", "2.0", "10.0");
        String p = "project=" + key(v.get(0)) + " AND fixVersion in ";
        String k = key(v.get(0)) + "-";
        assertEquals(k + 2 + "," + k + 3 + "," + k + 4, search(p + "gtVersion(\"1.9\")"));
        assertEquals(k + 1 + "," + k + 2, search(p + "leVersion(\"1.10\")"));
        assertEquals(k + 1 + "," + k + 2 + "," + k + 3, search(p + "ltVersion(\"10.0\")"));
        // betweenVersions includes both ends: 1.10 to 10.0 gives issues 2, 3 and 4.
        assertEquals(k + 2 + "," + k + 3 + "," + k + 4, search(p + "betweenVersions(\"1.10\", \"10.0\")"));

        // The links 10.0→2.0→1.9 leave 1.10 out of the graph. The functions now follow the graph,
        // so issue 2 drops out of every graph answer.
        link(v.get(3), v.get(2));
        link(v.get(2), v.get(0));
        assertEquals(k + 3 + "," + k + 4, search(p + "gtVersion(\"1.9\")"));
        assertEquals(k + 1 + "," + k + 3 + "," + k + 4, search(p + "geVersion(\"1.9\")"));
        assertEquals(k + 1 + "," + k + 3, search(p + "ltVersion(\"10.0\")"));
        assertEquals(k + 1 + "," + k + 3 + "," + k + 4, search(p + "leVersion(\"10.0\")"));
        // The ends may come in either order: 10.0 to 1.9 gives both ends and 2.0.
        assertEquals(k + 1 + "," + k + 3 + "," + k + 4, search(p + "betweenVersions(\"10.0\", \"1.9\")"));
        // A trailing "semantic", in any letter case as the next line shows, goes back to name
        // order despite the links, so issue 2 returns.
        assertEquals(k + 2 + "," + k + 3 + "," + k + 4, search(p + "gtVersion(\"1.9\", \"semantic\")"));
        assertEquals(k + 1 + "," + k + 2 + "," + k + 3, search(p + "ltVersion(\"10.0\", \"SEMANTIC\")"));
        assertEquals(k + 1 + "," + k + 2 + "," + k + 3, search(p + "betweenVersions(\"1.9\", \"2.0\", \"semantic\")"));

        // a name with more parts comes after the name it extends
        List<Version> w = project("1.0", "1.0.1", "1.1");
        String q = "project=" + key(w.get(0)) + " AND fixVersion in ", m = key(w.get(0)) + "-";
        assertEquals(m + 2 + "," + m + 3, search(q + "gtVersion(\"1.0\")"));
        assertEquals(m + 1, search(q + "ltVersion(\"1.0.1\")"));
    }

    @Test
    public void rejectsAWrongClauseWithItsMessage() {
        // Each wrong clause gets a 400 carrying its message; the ltVersion case checks only the
        // start of the message.
        assertSearchRefused("fixVersion in geVersion()", "The geVersion function expects one version, optionally followed by \"semantic\".");
        assertSearchRefused("fixVersion in ltVersion(\"1.0\", \"2.0\", \"3.0\")", "The ltVersion function expects one version");
        assertSearchRefused("fixVersion in betweenVersions(\"1.0\")", "The betweenVersions function expects two versions, optionally followed by \"semantic\".");
        // A last argument other than "semantic" is refused, whether the function takes one version
        // or two.
        assertSearchRefused("fixVersion in gtVersion(\"1.0\", \"graph\")", "The argument after the versions can only be \"semantic\".");
        assertSearchRefused("fixVersion in betweenVersions(\"1.0\", \"2.0\", \"graph\")", "The argument after the versions can only be \"semantic\".");
        assertSearchRefused("fixVersion in leVersion(\"9.9.9\")", "Version 9.9.9 does not exist.");
        assertSearchRefused("fixVersion in betweenVersions(\"1.0\", \"9.9.9\")", "Version 9.9.9 does not exist.");
        assertSearchRefused("nosuchfield = 1", "Field 'nosuchfield' does not exist");
    }

    private static void assertSearchRefused(String jql, String message) {
        Reply reply = get("/rest/api/2/search?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8));
        assertEquals(jql + ": " + reply, 400, reply.status);
        // The message sits in a JSON string with escaped quotes, so \" is turned back into "
        // before matching.
        assertTrue(reply.body, reply.body.replace("\\\"", "\"").contains(message));
    }

    // ---------------------------------------------------------------- listeners

    @Test
    public void deletingOrMergingAVersionOrDeletingAProjectRemovesItsLinks() {
        MemJira store = InMemoryJira.store();
        List<Version> v = project("1.0", "2.0", "3.0", "4.0");
        link(v.get(3), v.get(2));
        link(v.get(2), v.get(1));
        link(v.get(1), v.get(0));
        // Links run 4.0→3.0→2.0→1.0. Deleting 2.0 removes both of its links, leaving 3.0 with
        // nothing contained and 1.0 with no container.
        store.deleteVersion(v.get(1));
        assertEquals("", sortedNames("versionGraph/containedVersions/" + v.get(2).getId()));
        assertEquals("", sortedNames("versionGraph/containingVersions/" + v.get(0).getId()));
        // Merging 3.0 with 4.0 removes the last link, 4.0→3.0.
        store.mergeVersion(v.get(2), v.get(3));
        assertEquals("", sortedNames("versionGraph/containedVersions/" + v.get(3).getId()));

        List<Version> w = project("1.0", "2.0");
        link(w.get(1), w.get(0));
        ActiveObjects ao = Host.get(ActiveObjects.class);
        // Counts every link in the store first, since other tests' links may remain. Deleting the
        // project must remove exactly its one link.
        int links = ao.find(VersionContainsVersion.class).length;
        store.deleteProject(w.get(0).getProjectId());
        assertEquals(links - 1, ao.find(VersionContainsVersion.class).length);
    }

    // ---------------------------------------------------------------- NumericalVersionComparator (versions sorted by name)

    @Test
    public void sortsVersionsByNameComparingNumbersAsNumbers() {
        // The names are given out of order. Ascending gives 1.9, 1.10, 2.0, 2.0-alpha, 2.0-beta,
        // 10.0: numbers compare as numbers, and a suffixed name follows the plain one.
        List<Version> v = project("10.0", "1.10", "2.0-beta", "2.0", "1.9", "2.0-alpha");
        String path = "versions?projectKey=" + key(v.get(0));
        try {
            sortBy("ALPHABETICAL_ASC");
            assertEquals(List.of("1.9", "1.10", "2.0", "2.0-alpha", "2.0-beta", "10.0"), names(get(path), "name"));
            sortBy("ALPHABETICAL_DSC");
            assertEquals(List.of("10.0", "2.0-beta", "2.0-alpha", "2.0", "1.10", "1.9"), names(get(path), "name"));
        } finally {
            // The finally clears the setting even if an assertion fails, so later tests get the
            // default order.
            sortBy(null);
        }
    }

    /**
     * Writes the strategy into the global plugin settings, or removes it for null, then flushes
     * caches so the next request reads the new value.
     */
    private static void sortBy(String strategy) {
        if (strategy == null) InMemoryJira.pluginSettings().createGlobalSettings().remove("com.jalrivia.jira.versioning.versionSortStrategy");
        else InMemoryJira.pluginSettings().createGlobalSettings().put("com.jalrivia.jira.versioning.versionSortStrategy", strategy);
        InMemoryJira.caches().flushCaches();
    }
}
