// Stand-in Jira: a project role of the in-memory Jira (members are kept per project by MemSecurity).
package standin.jira;

import com.atlassian.jira.security.roles.ProjectRole;

public final class MemRole implements ProjectRole {
    private final Long id;
    private final String name;
    private final String description;
    MemRole(Long id, String name, String description) { this.id = id; this.name = name; this.description = description; }
    @Override public Long getId() { return id; }
    @Override public String getName() { return name; }
    @Override public String getDescription() { return description; }
    @Override public boolean equals(Object o) { return o instanceof ProjectRole && id.equals(((ProjectRole) o).getId()); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return name; }
}
