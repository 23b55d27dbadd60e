// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.bc.issue.search;

import java.util.*;

public interface SearchService {
    com.atlassian.jira.bc.issue.search.SearchService.ParseResult parseQuery(com.atlassian.jira.user.ApplicationUser a0, String a1);
    com.atlassian.jira.issue.search.SearchResults search(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.query.Query a1, com.atlassian.jira.web.bean.PagerFilter a2) throws com.atlassian.jira.issue.search.SearchException;
    long searchCount(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.query.Query a1) throws com.atlassian.jira.issue.search.SearchException;
    long searchCountOverrideSecurity(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.query.Query a1) throws com.atlassian.jira.issue.search.SearchException;
    public static class ParseResult {
        public com.atlassian.query.Query getQuery() { return null; }
        public boolean isValid() { return false; }
    }
}
