// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.issuetype;

import java.util.*;

public interface IssueType {
    String getId();
    String getName();
}
