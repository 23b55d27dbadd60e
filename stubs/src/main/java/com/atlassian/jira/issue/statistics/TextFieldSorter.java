// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.statistics;

import java.util.*;

public class TextFieldSorter implements com.atlassian.jira.issue.search.LuceneFieldSorter<String> {
    public TextFieldSorter(String a0) { }
}
