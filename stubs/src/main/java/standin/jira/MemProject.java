// Stand-in Jira: a project of the in-memory Jira; its versions come from the store, in sequence order.
package standin.jira;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public final class MemProject implements Project {
    private final MemJira store;
    private final Long id;
    private final String key;
    volatile String name;
    volatile String description;
    volatile MemUser lead;
    volatile MemCategory category;

    MemProject(MemJira store, Long id, String key, String name, MemUser lead, MemCategory category) {
        this.store = store;
        this.id = id;
        this.key = key;
        this.name = name;
        this.lead = lead;
        this.category = category;
        this.description = "";
    }

    @Override public Long getId() { return id; }
    @Override public String getKey() { return key; }
    @Override public String getName() { return name; }
    public String getDescription() { return description; }
    @Override public ProjectCategory getProjectCategory() { return category; }
    @Override public ApplicationUser getProjectLead() { return lead; }
    public String getLeadUserName() { return lead == null ? null : lead.getUsername(); }
    @Override public Collection<Version> getVersions() { return store.getVersions(id); }
    public Collection<com.atlassian.jira.bc.project.component.ProjectComponent> getComponents() { return store.findAllForProject(id); }

    @Override public boolean equals(Object o) { return o instanceof Project && id.equals(((Project) o).getId()); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return key; }
}
