// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.search.searchers.util;

import java.util.*;

public class SearchContextRenderHelper {
    public static void addSearchContextParams(com.atlassian.jira.issue.search.SearchContext a0, Map<String, Object> a1) {  }
}
