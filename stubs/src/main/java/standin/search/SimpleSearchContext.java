// Stand-in Jira search: a SearchContext (the projects an issue search is limited to; empty: all).
package standin.search;

import com.atlassian.jira.issue.search.SearchContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SimpleSearchContext implements SearchContext {
    private final List<Long> projectIds;
    public SimpleSearchContext(List<Long> projectIds) { this.projectIds = projectIds == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(projectIds)); }
    public List<Long> getProjectIds() { return projectIds; }
}
