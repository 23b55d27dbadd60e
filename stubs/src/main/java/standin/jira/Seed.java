// Stand-in Jira: reads the seed data file (JSON, see standin/seed.json) into the in-memory Jira:
//   {"anyoneMayBrowse": true|false (the permission scheme grants Browse Projects to "Anyone"),
//    "users":    [{"name", "password", "displayName", "admin"}],
//    "projects": [{"key", "name", "lead", "category", "components": [{"name", "description", "lead"}],
//                  "versions": [{"name", "description", "released", "archived", "startDate", "releaseDate"}],
//                  "roles": {"Administrators": ["admin"], "Developers": [...]}}],
//    "issues":   [{"key", "project", "summary", "type", "components", "fixVersions", "affectsVersions",
//                  "resolved", "status"}]}
// Dates are yyyy-MM-dd. Ids are given in order from 10000 (projects, components, versions, issues each).
package standin.jira;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

final class Seed {
    private Seed() { }

    static void load(MemJira store, InputStream data) {
        JsonNode root;
        try {
            root = new ObjectMapper().readTree(data);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read the seed data: " + e.getMessage(), e);
        }
        MemSecurity security = store.security();
        security.setAnonymousBrowse(root.path("anyoneMayBrowse").getBooleanValue());
        for (JsonNode u : root.path("users"))
            security.createUser(text(u, "name"), text(u, "password"), text(u, "displayName"), u.path("admin").getBooleanValue());

        for (JsonNode p : root.path("projects")) {
            MemProject project = store.createProject(text(p, "key"), text(p, "name"), text(p, "lead"), text(p, "category"));
            if (text(p, "description") != null) project.description = text(p, "description");
            for (JsonNode c : p.path("components"))
                store.create(text(c, "name"), text(c, "description"), text(c, "lead"), 0L, project.getId());
            for (JsonNode v : p.path("versions")) {
                MemVersion version = (MemVersion) store.createVersion(text(v, "name"), date(v, "startDate"), date(v, "releaseDate"),
                        text(v, "description"), project.getId(), null);
                version.released = v.path("released").getBooleanValue();
                version.archived = v.path("archived").getBooleanValue();
            }
            for (Iterator<Map.Entry<String, JsonNode>> roles = p.path("roles").getFields(); roles.hasNext(); ) {
                Map.Entry<String, JsonNode> role = roles.next();
                for (JsonNode member : role.getValue()) security.addRoleMember(project.getId(), role.getKey(), member.asText());
            }
        }

        for (JsonNode i : root.path("issues")) {
            Project project = store.getProjectObjByKey(text(i, "project"));
            if (project == null) throw new IllegalArgumentException("seed issue " + text(i, "key") + ": no project " + text(i, "project"));
            MemIssue issue = store.createIssue(project.getKey(), text(i, "key"), text(i, "summary"), text(i, "type"));
            List<ProjectComponent> components = new ArrayList<>();
            for (JsonNode c : i.path("components")) components.add(need(store.findByComponentName(project.getId(), c.asText()), "component", c, i));
            issue.setComponent(components);
            issue.setFixVersions(versions(store, project, i, "fixVersions"));
            issue.setAffectedVersions(versions(store, project, i, "affectsVersions"));
            issue.setResolved(i.path("resolved").getBooleanValue());
            if (text(i, "status") != null) issue.setStatus(text(i, "status"), issue.getResolutionName());
        }
    }

    private static List<Version> versions(MemJira store, Project project, JsonNode issue, String field) {
        List<Version> out = new ArrayList<>();
        for (JsonNode v : issue.path(field)) out.add(need(store.getVersion(project.getId(), v.asText()), "version", v, issue));
        return out;
    }

    private static <T> T need(T found, String what, JsonNode name, JsonNode issue) {
        if (found == null) throw new IllegalArgumentException("seed issue " + text(issue, "key") + ": no " + what + " " + name.asText());
        return found;
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static Date date(JsonNode node, String field) {
        String s = text(node, field);
        if (s == null || s.isEmpty()) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        f.setLenient(false);
        try {
            return f.parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("seed date " + field + " is not yyyy-MM-dd: " + s, e);
        }
    }
}
