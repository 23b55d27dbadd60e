// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.searchers;

import java.util.*;

public class SimpleCustomFieldSearcherClauseHandler implements com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler {
}
