// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
// getResults() (Jira 8) and getIssues() (Jira 7) are looked up by reflection in JiraVersionCompatibilitySupport.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResults {
    private final List<Issue> issues;
    private final int total;

    /** One page of issues and the number of all matches. */
    public SearchResults(List<Issue> issues, int total) {
        this.issues = Collections.unmodifiableList(new ArrayList<>(issues));
        this.total = total;
    }
    public List<Issue> getResults() { return issues; }
    public List<Issue> getIssues() { return issues; }
    public int getTotal() { return total; }
}
