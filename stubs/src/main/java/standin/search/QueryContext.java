// Stand-in Jira search: the QueryCreationContext handed to JQL functions (searching user, projects the query names).
package standin.search;

import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class QueryContext implements QueryCreationContext {
    private final ApplicationUser user;
    private final Set<String> determinedProjects;

    public QueryContext(ApplicationUser user, Set<String> determinedProjects) {
        this.user = user;
        this.determinedProjects = determinedProjects == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(determinedProjects));
    }

    public ApplicationUser getApplicationUser() { return user; }
    /** Keys of the projects the query restricts itself to (empty: no restriction). */
    public Set<String> getDeterminedProjects() { return determinedProjects; }
}
