// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.search;

/** The JQL names of a field; the stand-in's custom fields are named "cf[N]". */
public class ClauseNames {
    private final String primaryName;
    public ClauseNames(String primaryName) { this.primaryName = primaryName; }
    public String getPrimaryName() { return primaryName; }
    @Override public String toString() { return primaryName; }
}
