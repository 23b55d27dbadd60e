// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.search;

import java.util.*;

public class SearchException extends RuntimeException {
    public SearchException() { }
    public SearchException(String message) { super(message); }
}
