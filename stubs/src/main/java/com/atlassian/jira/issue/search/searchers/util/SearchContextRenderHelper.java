// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.search.searchers.util;

import java.util.*;

public class SearchContextRenderHelper {
    /** Puts the search context's projects into a searcher view's parameters, as Jira does. */
    public static void addSearchContextParams(com.atlassian.jira.issue.search.SearchContext a0, Map<String, Object> a1) {
        if (a0 == null || a1 == null) return;
        List<Long> projectIds = a0.getProjectIds() == null ? Collections.emptyList() : a0.getProjectIds();
        a1.put("searchContext", a0);
        a1.put("contextProjectIds", projectIds);
        if (projectIds.size() == 1) a1.put("contextProjectId", projectIds.get(0));
    }
}
