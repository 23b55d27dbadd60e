// Stand-in Jira search: registers the issue search in Host (call after InMemoryJira.install()).
package standin.search;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import standin.Host;

public final class SearchHost {
    private SearchHost() { }

    /** Registers SearchService, SearchProvider and JqlOperandResolver over InMemoryJira's issues. */
    public static InMemorySearchService install() { return install(new InMemorySearchService()); }

    public static InMemorySearchService install(InMemorySearchService service) {
        Host.put(SearchService.class, service);
        Host.put(SearchProvider.class, service);
        Host.put(JqlOperandResolver.class, service.getOperandResolver());
        return service;
    }
}
