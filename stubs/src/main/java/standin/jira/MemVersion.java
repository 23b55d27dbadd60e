// Stand-in Jira: a project version of the in-memory Jira (changed only through the store's VersionManager).
package standin.jira;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import java.util.Date;

public final class MemVersion implements Version {
    private final MemJira store;
    private final Long id;
    private final Long projectId;
    volatile String name;
    volatile String description;
    volatile long sequence;
    volatile boolean released;
    volatile boolean archived;
    volatile Date startDate;
    volatile Date releaseDate;

    MemVersion(MemJira store, Long id, Long projectId, String name, String description, long sequence) {
        this.store = store;
        this.id = id;
        this.projectId = projectId;
        this.name = name;
        this.description = description;
        this.sequence = sequence;
    }

    @Override public Long getId() { return id; }
    @Override public Long getProjectId() { return projectId; }
    @Override public Project getProject() { return store.getProjectObj(projectId); }
    /** Also the real Version's. */
    public Project getProjectObject() { return getProject(); }
    @Override public String getName() { return name; }
    @Override public String getDescription() { return description; }
    @Override public Long getSequence() { return sequence; }
    @Override public boolean isReleased() { return released; }
    @Override public boolean isArchived() { return archived; }
    @Override public Date getStartDate() { return copy(startDate); }
    @Override public Date getReleaseDate() { return copy(releaseDate); }

    static Date copy(Date d) { return d == null ? null : new Date(d.getTime()); }

    @Override public boolean equals(Object o) { return o instanceof Version && id.equals(((Version) o).getId()); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return name; }
}
