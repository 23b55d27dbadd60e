// Stand-in Jira: an issue of the in-memory Jira. The store keeps one copy of each issue; IssueManager and the search
// hand out copies, and IssueManager.updateIssue writes a changed copy back (as Jira reads and stores issues).
package standin.jira;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MemIssue implements MutableIssue {
    /** Jira's status categories (keys "new", "indeterminate", "done"), named as JQL names them. */
    public static final String TO_DO = "To Do", IN_PROGRESS = "In Progress", DONE = "Done";

    private final MemJira store;
    private final Long id;
    private final String key;
    private final Long projectId;
    private String summary;
    private MemIssueType issueType;
    private List<ProjectComponent> components = new ArrayList<>();
    private List<Version> fixVersions = new ArrayList<>();
    private List<Version> affectedVersions = new ArrayList<>();
    private String status;
    private String resolution;
    private final Map<String, Object> customValues = new LinkedHashMap<>();
    /** The fields set on this copy since it was read (as Jira's issue tracks them; updateIssue stores only these). */
    private final java.util.Set<String> modified = new java.util.LinkedHashSet<>();

    MemIssue(MemJira store, Long id, String key, Long projectId, String summary, MemIssueType issueType) {
        this.store = store;
        this.id = id;
        this.key = key;
        this.projectId = projectId;
        this.summary = summary;
        this.issueType = issueType;
        this.status = "Open";
    }

    /** A copy with the same values (what Jira hands out when an issue is read). */
    public MemIssue copy() {
        MemIssue c = new MemIssue(store, id, key, projectId, summary, issueType);
        c.copyFieldsFrom(this);
        return c;
    }

    private void copyFieldsFrom(MemIssue o) {
        summary = o.summary;
        issueType = o.issueType;
        components = new ArrayList<>(o.components);
        fixVersions = new ArrayList<>(o.fixVersions);
        affectedVersions = new ArrayList<>(o.affectedVersions);
        status = o.status;
        resolution = o.resolution;
        customValues.clear();
        customValues.putAll(o.customValues);
    }

    // ---- Issue

    @Override public Long getId() { return id; }
    @Override public String getKey() { return key; }
    @Override public String getSummary() { return summary; }
    @Override public Long getProjectId() { return projectId; }
    @Override public Project getProjectObject() { return store.getProjectObj(projectId); }
    @Override public IssueType getIssueType() { return issueType; }
    // each a new list (as Jira's issue returns them): callers may change it and pass it to the setter
    @Override public Collection<ProjectComponent> getComponents() { return new ArrayList<>(components); }
    @Override public Collection<Version> getFixVersions() { return new ArrayList<>(fixVersions); }
    @Override public Collection<Version> getAffectedVersions() { return new ArrayList<>(affectedVersions); }

    /** The field's value: calculated for calculated field types, else what is stored on this issue (see MemCustomField). */
    @Override public Object getCustomFieldValue(CustomField field) {
        if (field == null) return null;
        return field instanceof MemCustomField ? field.getValue(this) : customValues.get(field.getId());
    }

    // ---- MutableIssue

    @Override public void setFixVersions(Collection<Version> versions) { fixVersions = versions == null ? new ArrayList<>() : distinct(versions); modified.add("fixVersions"); }
    @Override public void setAffectedVersions(Collection<Version> versions) { affectedVersions = versions == null ? new ArrayList<>() : distinct(versions); modified.add("versions"); }

    // ---- the stand-in's own (tests, launcher, search)

    public void setComponent(Collection<ProjectComponent> components) { this.components = components == null ? new ArrayList<>() : distinct(components); modified.add("components"); }

    /** Stores a value of a (not calculated) custom field on this copy; IssueManager.updateIssue stores it for good. */
    public void setCustomFieldValue(CustomField field, Object value) {
        if (value == null) customValues.remove(field.getId());
        else customValues.put(field.getId(), value);
        modified.add(field.getId());
    }

    /** What is stored for the field on this issue (for a manual field type: its database value or what a test set). */
    public Object getStoredCustomFieldValue(CustomField field) { return field == null ? null : customValues.get(field.getId()); }

    /** The issue's status (Open, In Progress, Done, ...). */
    public String getStatusName() { return status; }
    public String getStatus() { return status; }
    /** Its status category: To Do, In Progress or Done. */
    public String getStatusCategory() {
        if (resolution != null) return DONE;
        String s = status == null ? "" : status.toLowerCase(Locale.ROOT);
        if (s.equals("done") || s.equals("closed") || s.equals("resolved")) return DONE;
        if (s.contains("progress") || s.contains("review")) return IN_PROGRESS;
        return TO_DO;
    }
    /** The resolution (e.g. "Fixed"), or null when the issue is unresolved. */
    public String getResolutionName() { return resolution; }
    public boolean isResolved() { return resolution != null; }

    /** Resolves the issue (status Done, resolution Fixed) or reopens it (status Open, no resolution). */
    public void setResolved(boolean resolved) {
        if (resolved) { resolution = "Fixed"; status = "Done"; }
        else { resolution = null; status = "Open"; }
        modified.add("status");
    }
    /** Sets status and resolution as given (resolution null: unresolved). */
    public void setStatus(String status, String resolution) { this.status = status; this.resolution = resolution; modified.add("status"); }


    /** Writes the fields set on the given copy into this issue. */
    void storeModifiedFrom(MemIssue o) {
        for (String f : o.modified) {
            switch (f) {
                case "fixVersions": fixVersions = new ArrayList<>(o.fixVersions); break;
                case "versions": affectedVersions = new ArrayList<>(o.affectedVersions); break;
                case "components": components = new ArrayList<>(o.components); break;
                case "status": status = o.status; resolution = o.resolution; break;
                default:
                    if (o.customValues.containsKey(f)) customValues.put(f, o.customValues.get(f)); else customValues.remove(f);
            }
        }
        o.modified.clear();
    }

    private static <T> List<T> distinct(Collection<? extends T> c) {
        List<T> out = new ArrayList<>();
        for (T t : c) if (t != null && !out.contains(t)) out.add(t);
        return out;
    }

    // ---- for the store

    List<ProjectComponent> componentsLive() { return components; }
    List<Version> fixVersionsLive() { return fixVersions; }
    List<Version> affectedVersionsLive() { return affectedVersions; }
    MemJira store() { return store; }

    @Override public boolean equals(Object o) { return o instanceof MemIssue && id.equals(((MemIssue) o).id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return key; }
}
