// Stand-in Jira: the in-memory data (projects, components, versions, issues, custom fields) and Jira's managers over it:
// ProjectManager, VersionManager, ProjectComponentManager and IssueManager. Calls that change versions, components or
// projects publish the matching Jira event through the EventPublisher registered in Host, after the change is made.
package standin.jira;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.ProjectUpdatedEvent;
import com.atlassian.jira.event.bc.project.component.ProjectComponentDeletedEvent;
import com.atlassian.jira.event.bc.project.component.ProjectComponentUpdatedEvent;
import com.atlassian.jira.event.project.VersionArchiveEvent;
import com.atlassian.jira.event.project.VersionCreateEvent;
import com.atlassian.jira.event.project.VersionDeleteEvent;
import com.atlassian.jira.event.project.VersionMergeEvent;
import com.atlassian.jira.event.project.VersionMoveEvent;
import com.atlassian.jira.event.project.VersionReleaseEvent;
import com.atlassian.jira.event.project.VersionUnarchiveEvent;
import com.atlassian.jira.event.project.VersionUnreleaseEvent;
import com.atlassian.jira.event.project.VersionUpdatedEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.UpdateIssueRequest;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import standin.Host;

public final class MemJira implements ProjectManager, VersionManager, ProjectComponentManager, IssueManager {
    private final MemSecurity security;
    private long nextProjectId = 10000, nextComponentId = 10000, nextVersionId = 10000, nextIssueId = 10000;
    private long nextCustomFieldId = 10000, nextCategoryId = 10000;
    private final Map<Long, MemProject> projects = new LinkedHashMap<>();
    private final Map<Long, MemComponent> components = new LinkedHashMap<>();
    private final Map<Long, MemVersion> versions = new LinkedHashMap<>();
    private final Map<Long, MemIssue> issues = new LinkedHashMap<>();
    private final Map<Long, Long> issueCounters = new LinkedHashMap<>();
    private final Map<String, MemCategory> categories = new LinkedHashMap<>();
    private final Map<String, MemIssueType> issueTypes = new LinkedHashMap<>();
    private final List<MemCustomField> customFields = new ArrayList<>();

    MemJira(MemSecurity security) {
        this.security = security;
        for (String[] t : new String[][] {{"1", "Bug"}, {"2", "New Feature"}, {"3", "Task"}, {"4", "Improvement"}, {"10000", "Story"}})
            issueTypes.put(t[1].toLowerCase(Locale.ROOT), new MemIssueType(t[0], t[1]));
    }

    public MemSecurity security() { return security; }

    /**
     * When Host has no EventPublisher registered, these helpers drop the event without error,
     * whereas Jira always has an EventPublisher, so its managers' events always go out.
     */
    private static void publish(List<Object> events) {
        EventPublisher publisher = Host.get(EventPublisher.class);
        if (publisher != null) for (Object e : events) publisher.publish(e);
    }

    private static void publish(Object event) {
        EventPublisher publisher = Host.get(EventPublisher.class);
        if (publisher != null) publisher.publish(event);
    }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    // ================================================================ projects (ProjectManager)

    @Override public synchronized Project getProjectObj(Long id) { return id == null ? null : projects.get(id); }

    @Override public synchronized Project getProjectObjByKey(String key) {
        if (key == null) return null;
        for (MemProject p : projects.values()) if (p.getKey().equals(key)) return p;
        for (MemProject p : projects.values()) if (p.getKey().equalsIgnoreCase(key)) return p;
        return null;
    }

    @Override public Project getProjectByCurrentKey(String key) { return getProjectObjByKey(key); }

    @Override public synchronized Project getProjectObjByName(String name) {
        if (name == null) return null;
        for (MemProject p : projects.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** All projects, by name (as Jira lists them). */
    @Override public synchronized List<Project> getProjectObjects() {
        List<Project> out = new ArrayList<>(projects.values());
        out.sort(Comparator.comparing(Project::getName, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** Creates a project (key: upper-case letters); lead and category may be null. */
    public MemProject createProject(String key, String name, String leadName, String categoryName) {
        synchronized (this) {
            if (blank(key) || !key.matches("[A-Z][A-Z0-9_]*")) throw new IllegalArgumentException("not a project key: " + key);
            if (getProjectObjByKey(key) != null) throw new IllegalArgumentException("a project with key " + key + " exists already");
            if (blank(name)) throw new IllegalArgumentException("a project needs a name");
            MemProject p = new MemProject(this, nextProjectId++, key, name, user(leadName), category(categoryName));
            projects.put(p.getId(), p);
            issueCounters.put(p.getId(), 0L);
            return p;
        }
    }

    /** Changes a project's name, lead and category (null: unchanged); publishes ProjectUpdatedEvent. */
    public Project updateProject(Long projectId, String name, String leadName, String categoryName) {
        MemProject p;
        synchronized (this) {
            p = projects.get(projectId);
            if (p == null) throw new IllegalArgumentException("no project " + projectId);
            if (!blank(name)) p.name = name;
            if (leadName != null) p.lead = user(leadName);
            if (categoryName != null) p.category = category(categoryName);
        }
        publish(new ProjectUpdatedEvent(p));
        return p;
    }

    /** Deletes a project with its versions, components and issues; publishes ProjectDeletedEvent. */
    public void deleteProject(Long projectId) {
        synchronized (this) {
            if (projects.remove(projectId) == null) throw new IllegalArgumentException("no project " + projectId);
            versions.values().removeIf(v -> v.getProjectId().equals(projectId));
            components.values().removeIf(c -> c.getProjectId().equals(projectId));
            issues.values().removeIf(i -> i.getProjectId().equals(projectId));
            security.forgetProject(projectId);
        }
        publish(new ProjectDeletedEvent(projectId));
    }

    private MemUser user(String name) {
        if (name == null) return null;
        MemUser u = (MemUser) security.getUserByName(name);
        if (u == null) throw new IllegalArgumentException("no user " + name);
        return u;
    }

    private MemCategory category(String name) {
        if (blank(name)) return null;
        return categories.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new MemCategory(nextCategoryId++, name));
    }

    // ================================================================ versions (VersionManager)

    @Override public synchronized Version getVersion(Long id) { return id == null ? null : versions.get(id); }

    @Override public synchronized Version getVersion(Long projectId, String name) {
        if (projectId == null || name == null) return null;
        for (Version v : getVersions(projectId)) if (v.getName().equalsIgnoreCase(name.trim())) return v;
        return null;
    }

    /** The project's versions in sequence order. */
    @Override public synchronized List<Version> getVersions(Long projectId) {
        List<Version> out = new ArrayList<>();
        for (MemVersion v : versions.values()) if (v.getProjectId().equals(projectId)) out.add(v);
        out.sort(Comparator.comparing(Version::getSequence));
        return out;
    }

    @Override public List<Version> getVersions(Project project) { return project == null ? new ArrayList<>() : getVersions(project.getId()); }

    @Override public synchronized Collection<Version> getVersionsByName(String name) {
        List<Version> out = new ArrayList<>();
        if (name == null) return out;
        for (MemVersion v : versions.values()) if (v.getName().equalsIgnoreCase(name.trim())) out.add(v);
        return out;
    }

    @Override public synchronized Collection<Version> getAllVersions() { return new ArrayList<>(versions.values()); }

    /** Creates a version at the end of the project's versions, or right after scheduleAfterVersion; VersionCreateEvent.
     *  Like Jira's manager it does not check for a version of the same name (Jira's VersionService does). */
    @Override public Version createVersion(String name, Date startDate, Date releaseDate, String description, Long projectId, Long scheduleAfterVersion) {
        MemVersion v;
        synchronized (this) {
            if (blank(name)) throw new IllegalArgumentException("a version needs a name");
            if (projectId == null || !projects.containsKey(projectId)) throw new IllegalArgumentException("no project " + projectId);
            long sequence;
            MemVersion after = scheduleAfterVersion == null ? null : versions.get(scheduleAfterVersion);
            if (after != null && after.getProjectId().equals(projectId)) {
                sequence = after.sequence + 1;
                for (MemVersion o : versions.values()) if (o.getProjectId().equals(projectId) && o.sequence >= sequence) o.sequence++;
            } else {
                sequence = 1;
                for (MemVersion o : versions.values()) if (o.getProjectId().equals(projectId)) sequence = Math.max(sequence, o.sequence + 1);
            }
            v = new MemVersion(this, nextVersionId++, projectId, name.trim(), description, sequence);
            v.startDate = MemVersion.copy(startDate);
            v.releaseDate = MemVersion.copy(releaseDate);
            versions.put(v.getId(), v);
        }
        publish(new VersionCreateEvent(v));
        return v;
    }

    private MemVersion stored(Version version) {
        MemVersion v = version == null ? null : versions.get(version.getId());
        if (v == null) throw new IllegalArgumentException("no version " + (version == null ? null : version.getId()));
        return v;
    }

    /** Renames a version and sets its description; VersionUpdatedEvent when something changed. */
    @Override public Version editVersionDetails(Version version, String name, String description) {
        MemVersion v;
        boolean changed;
        synchronized (this) {
            v = stored(version);
            if (blank(name)) throw new IllegalArgumentException("a version needs a name");
            Version same = getVersion(v.getProjectId(), name);
            if (same != null && !same.getId().equals(v.getId())) throw new IllegalArgumentException("A version with this name already exists in this project.");
            changed = !name.trim().equals(v.name) || !Objects.equals(description, v.description);
            v.name = name.trim();
            v.description = description;
        }
        if (changed) publish(new VersionUpdatedEvent(v));
        return v;
    }

    /** Sets a version's start and release dates; VersionUpdatedEvent when something changed. */
    @Override public Version editVersionStartReleaseDate(Version version, Date startDate, Date releaseDate) {
        MemVersion v;
        boolean changed;
        synchronized (this) {
            v = stored(version);
            changed = !Objects.equals(startDate, v.startDate) || !Objects.equals(releaseDate, v.releaseDate);
            v.startDate = MemVersion.copy(startDate);
            v.releaseDate = MemVersion.copy(releaseDate);
        }
        if (changed) publish(new VersionUpdatedEvent(v));
        return v;
    }

    /** Releases (true) or unreleases a version; VersionReleaseEvent / VersionUnreleaseEvent when that changed it. */
    @Override public Version releaseVersion(Version version, boolean release) {
        MemVersion v;
        boolean changed;
        synchronized (this) {
            v = stored(version);
            changed = v.released != release;
            v.released = release;
        }
        if (changed) publish(release ? new VersionReleaseEvent(v) : new VersionUnreleaseEvent(v));
        return v;
    }

    /** Archives (true) or unarchives a version; VersionArchiveEvent / VersionUnarchiveEvent when that changed it. */
    @Override public Version archiveVersion(Version version, boolean archive) {
        MemVersion v;
        boolean changed;
        synchronized (this) {
            v = stored(version);
            changed = v.archived != archive;
            v.archived = archive;
        }
        if (changed) publish(archive ? new VersionArchiveEvent(v) : new VersionUnarchiveEvent(v));
        return v;
    }

    /** Deletes a version and takes it off every issue's fix and affects versions; VersionDeleteEvent. */
    @Override public void deleteVersion(Version version) {
        MemVersion v;
        synchronized (this) {
            v = stored(version);
            versions.remove(v.getId());
            for (MemIssue i : issues.values()) {
                i.fixVersionsLive().remove(v);
                i.affectedVersionsLive().remove(v);
            }
        }
        publish(new VersionDeleteEvent(v));
    }

    /** Merges a version into another of the same project (Jira's "merge" on version delete): the issues' fix and
     *  affects versions move from it to the target, the merged version is deleted; VersionMergeEvent(target, merged id). */
    public Version mergeVersion(Version merged, Version target) {
        MemVersion from, to;
        synchronized (this) {
            from = stored(merged);
            to = stored(target);
            if (from.getId().equals(to.getId())) throw new IllegalArgumentException("a version cannot be merged into itself");
            if (!from.getProjectId().equals(to.getProjectId())) throw new IllegalArgumentException("versions of different projects");
            for (MemIssue i : issues.values()) {
                replace(i.fixVersionsLive(), from, to);
                replace(i.affectedVersionsLive(), from, to);
            }
            versions.remove(from.getId());
        }
        publish(new VersionMergeEvent(to, from.getId()));
        return to;
    }

    private static void replace(List<Version> list, Version from, Version to) {
        if (list.remove(from) && !list.contains(to)) list.add(to);
    }

    /** Moves a version right after another (null: to the top); VersionMoveEvent. */
    public Version moveVersion(Version version, Long scheduleAfterVersion) {
        MemVersion v;
        synchronized (this) {
            v = stored(version);
            List<Version> order = getVersions(v.getProjectId());
            order.remove(v);
            int at = 0;
            if (scheduleAfterVersion != null) {
                for (int i = 0; i < order.size(); i++) if (order.get(i).getId().equals(scheduleAfterVersion)) at = i + 1;
            }
            order.add(at, v);
            long seq = 1;
            for (Version o : order) ((MemVersion) o).sequence = seq++;
        }
        publish(new VersionMoveEvent(v));
        return v;
    }

    // ================================================================ components (ProjectComponentManager)

    /** Creates a component (names are unique in a project, ignoring case). */
    @Override public ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId) {
        synchronized (this) {
            if (blank(name)) throw new IllegalArgumentException("a component needs a name");
            if (projectId == null || !projects.containsKey(projectId)) throw new IllegalArgumentException("no project " + projectId);
            if (findByComponentName(projectId, name) != null) throw new IllegalArgumentException("A component with the name " + name + " already exists in this project.");
            if (lead != null && !lead.isEmpty()) user(lead);
            MemComponent c = new MemComponent(this, nextComponentId++, projectId, name.trim(), description, lead == null || lead.isEmpty() ? null : lead, assigneeType);
            components.put(c.getId(), c);
            return c;
        }
    }

    @Override public synchronized ProjectComponent find(Long id) throws EntityNotFoundException {
        MemComponent c = id == null ? null : components.get(id);
        if (c == null) throw new EntityNotFoundException("The component with id '" + id + "' does not exist.");
        return c;
    }

    @Override public synchronized ProjectComponent getProjectComponent(Long id) { return id == null ? null : components.get(id); }

    @Override public synchronized Collection<ProjectComponent> findAll() { return byName(new ArrayList<>(components.values())); }

    /** The project's components by name (as Jira lists them). */
    @Override public synchronized Collection<ProjectComponent> findAllForProject(Long projectId) {
        List<ProjectComponent> out = new ArrayList<>();
        for (MemComponent c : components.values()) if (c.getProjectId().equals(projectId)) out.add(c);
        return byName(out);
    }

    private static List<ProjectComponent> byName(List<ProjectComponent> list) {
        list.sort(Comparator.comparing(ProjectComponent::getName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    @Override public synchronized ProjectComponent findByComponentName(Long projectId, String name) {
        if (projectId == null || name == null) return null;
        for (MemComponent c : components.values()) if (c.getProjectId().equals(projectId) && c.getName().equalsIgnoreCase(name.trim())) return c;
        return null;
    }

    /** Changes a component's name, description and lead (null: unchanged); ProjectComponentUpdatedEvent. */
    public ProjectComponent updateComponent(Long id, String name, String description, String lead) {
        MemComponent c;
        synchronized (this) {
            c = (MemComponent) find(id);
            if (!blank(name)) {
                ProjectComponent same = findByComponentName(c.getProjectId(), name);
                if (same != null && !same.getId().equals(id)) throw new IllegalArgumentException("A component with the name " + name + " already exists in this project.");
                c.name = name.trim();
            }
            if (description != null) c.description = description;
            if (lead != null) { if (!lead.isEmpty()) user(lead); c.lead = lead.isEmpty() ? null : lead; }
        }
        publish(new ProjectComponentUpdatedEvent(c.getId()));
        return c;
    }

    /** Deletes a component and takes it off every issue; ProjectComponentDeletedEvent. */
    public void deleteComponent(Long id) {
        MemComponent c;
        synchronized (this) {
            c = (MemComponent) find(id);
            components.remove(id);
            for (MemIssue i : issues.values()) i.componentsLive().remove(c);
        }
        publish(new ProjectComponentDeletedEvent(c.getId()));
    }

    // ================================================================ issues (IssueManager)

    @Override public synchronized MutableIssue getIssueObject(Long id) {
        MemIssue i = id == null ? null : issues.get(id);
        return i == null ? null : i.copy();
    }

    @Override public synchronized MutableIssue getIssueByCurrentKey(String key) {
        if (key == null) return null;
        for (MemIssue i : issues.values()) if (i.getKey().equals(key)) return i.copy();
        return null;
    }

    @Override public synchronized MutableIssue getIssueByKeyIgnoreCase(String key) {
        if (key == null) return null;
        for (MemIssue i : issues.values()) if (i.getKey().equalsIgnoreCase(key.trim())) return i.copy();
        return null;
    }

    /** Stores what was changed on the issue (fix and affects versions, components, summary, status, field values), as
     *  Jira stores an issue's modified fields. */
    @Override public synchronized Issue updateIssue(ApplicationUser user, MutableIssue issue, UpdateIssueRequest request) {
        // The user and the request go unused here, so no issue event is dispatched and no change
        // history is written, whatever event option the request carries, whereas Jira's
        // IssueManager dispatches the event the request names and records the changed fields in
        // the issue's history.
        MemIssue stored = issue == null ? null : issues.get(issue.getId());
        if (stored == null) throw new IllegalArgumentException("no issue " + (issue == null ? null : issue.getKey()));
        if (issue instanceof MemIssue) {
            stored.storeModifiedFrom((MemIssue) issue);
        } else {
            stored.setFixVersions(issue.getFixVersions());
            stored.setAffectedVersions(issue.getAffectedVersions());
        }
        stored.fixVersionsLive().removeIf(v -> !versions.containsKey(v.getId()));
        stored.affectedVersionsLive().removeIf(v -> !versions.containsKey(v.getId()));
        stored.componentsLive().removeIf(c -> !components.containsKey(c.getId()));
        return stored.copy();
    }

    /** Creates an issue (key PROJECT-N); issue type by name (Bug, Task, Story, ...; null: Task). Returns a copy. */
    public MemIssue createIssue(String projectKey, String summary, String issueType) {
        return createIssue(projectKey, null, summary, issueType).copy();
    }

    synchronized MemIssue createIssue(String projectKey, String key, String summary, String issueType) {
        Project p = getProjectObjByKey(projectKey);
        if (p == null) throw new IllegalArgumentException("no project " + projectKey);
        long n;
        if (key == null) {
            n = issueCounters.merge(p.getId(), 1L, Long::sum);
            key = p.getKey() + "-" + n;
        } else {
            if (!key.startsWith(p.getKey() + "-")) throw new IllegalArgumentException("issue key " + key + " is not of project " + p.getKey());
            n = Long.parseLong(key.substring(p.getKey().length() + 1));
            issueCounters.merge(p.getId(), n, Math::max);
        }
        for (MemIssue i : issues.values()) if (i.getKey().equalsIgnoreCase(key)) throw new IllegalArgumentException("issue " + key + " exists already");
        MemIssue i = new MemIssue(this, nextIssueId++, key, p.getId(), summary, issueType(issueType));
        issues.put(i.getId(), i);
        return i;
    }

    /** The stored issue itself (for seeding and for the stand-in's own setters). */
    synchronized MemIssue storedIssue(String key) {
        for (MemIssue i : issues.values()) if (i.getKey().equalsIgnoreCase(key)) return i;
        return null;
    }

    /** All issues, each a copy, in creation order. */
    public synchronized List<MemIssue> issues() {
        List<MemIssue> out = new ArrayList<>();
        for (MemIssue i : issues.values()) out.add(i.copy());
        return out;
    }

    synchronized MemIssueType issueType(String name) {
        MemIssueType t = name == null ? null : issueTypes.get(name.toLowerCase(Locale.ROOT));
        return t != null ? t : issueTypes.get("task");
    }

    public synchronized List<com.atlassian.jira.issue.issuetype.IssueType> issueTypes() { return new ArrayList<>(issueTypes.values()); }

    // ================================================================ custom fields

    synchronized MemCustomField addCustomField(String name, String description, CustomFieldType<?, ?> type, Object searcher) {
        if (blank(name)) throw new IllegalArgumentException("a custom field needs a name");
        MemCustomField f = new MemCustomField(this, nextCustomFieldId++, name, description, type, searcher);
        customFields.add(f);
        return f;
    }

    synchronized List<CustomField> customFields() { return new ArrayList<>(customFields); }

    synchronized boolean removeCustomField(CustomField field) {
        boolean removed = customFields.remove(field);
        if (removed) for (MemIssue i : issues.values()) i.setCustomFieldValue(field, null);
        return removed;
    }

    /** What is stored for the field on the issue: on the given copy when it is one of the stand-in's, else on the stored issue. */
    synchronized Object storedCustomFieldValue(Issue issue, CustomField field) {
        if (issue instanceof MemIssue) return ((MemIssue) issue).getStoredCustomFieldValue(field);
        MemIssue stored = issue.getId() == null ? null : issues.get(issue.getId());
        return stored == null ? null : stored.getStoredCustomFieldValue(field);
    }
}
