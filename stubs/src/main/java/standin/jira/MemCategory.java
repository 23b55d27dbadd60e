// Stand-in Jira: a project category of the in-memory Jira.
package standin.jira;

import com.atlassian.jira.project.ProjectCategory;

public final class MemCategory implements ProjectCategory {
    private final Long id;
    private final String name;
    MemCategory(Long id, String name) { this.id = id; this.name = name; }
    public Long getId() { return id; }
    @Override public String getName() { return name; }
    /**
     * This is always empty here, whereas Jira's category returns the description it was saved
     * with.
     */
    public String getDescription() { return ""; }
    @Override public boolean equals(Object o) { return o instanceof MemCategory && ((MemCategory) o).id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return name; }
}
