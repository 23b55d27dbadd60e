// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
// Implemented by standin.search.InMemorySearchService.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;

public interface SearchService {
    com.atlassian.jira.bc.issue.search.SearchService.ParseResult parseQuery(com.atlassian.jira.user.ApplicationUser a0, String a1);
    com.atlassian.jira.issue.search.SearchResults search(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.query.Query a1, com.atlassian.jira.web.bean.PagerFilter a2) throws com.atlassian.jira.issue.search.SearchException;
    long searchCount(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.query.Query a1) throws com.atlassian.jira.issue.search.SearchException;
    long searchCountOverrideSecurity(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.query.Query a1) throws com.atlassian.jira.issue.search.SearchException;

    /** The parsed query (null after a syntax error) and the errors found (none: valid). */
    public static class ParseResult {
        private final com.atlassian.query.Query query;
        private final MessageSet errors;
        public ParseResult(com.atlassian.query.Query query, MessageSet errors) { this.query = query; this.errors = errors; }
        public com.atlassian.query.Query getQuery() { return query; }
        public MessageSet getErrors() { return errors; }
        public boolean isValid() { return !(errors instanceof MessageSetImpl) || !((MessageSetImpl) errors).hasAnyErrors(); }
    }
}
