// Stand-in Jira: a project component of the in-memory Jira.
package standin.jira;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.user.ApplicationUser;

public final class MemComponent implements ProjectComponent {
    private final MemJira store;
    private final Long id;
    private final Long projectId;
    volatile String name;
    volatile String description;
    volatile String lead;
    volatile long assigneeType;

    MemComponent(MemJira store, Long id, Long projectId, String name, String description, String lead, long assigneeType) {
        this.store = store;
        this.id = id;
        this.projectId = projectId;
        this.name = name;
        this.description = description;
        this.lead = lead;
        this.assigneeType = assigneeType;
    }

    @Override public Long getId() { return id; }
    @Override public Long getProjectId() { return projectId; }
    @Override public String getName() { return name; }
    @Override public String getDescription() { return description; }
    @Override public String getLead() { return lead; }
    @Override public ApplicationUser getComponentLead() { return lead == null ? null : store.security().getUserByName(lead); }
    public String getLeadUserName() { return lead; }
    public long getAssigneeType() { return assigneeType; }

    @Override public boolean equals(Object o) { return o instanceof ProjectComponent && id.equals(((ProjectComponent) o).getId()); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return name; }
}
