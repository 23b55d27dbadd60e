// Stand-in Jira: an issue type of the in-memory Jira.
package standin.jira;

import com.atlassian.jira.issue.issuetype.IssueType;

public final class MemIssueType implements IssueType {
    private final String id;
    private final String name;
    MemIssueType(String id, String name) { this.id = id; this.name = name; }
    @Override public String getId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean equals(Object o) { return o instanceof IssueType && id.equals(((IssueType) o).getId()); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return name; }
}
