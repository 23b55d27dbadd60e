// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.statistics;

public class TextFieldSorter implements com.atlassian.jira.issue.search.LuceneFieldSorter<String> {
    private final String documentConstant;
    public TextFieldSorter(String documentConstant) { this.documentConstant = documentConstant; }
    @Override public String toString() { return "sort by " + documentConstant; }
}
