// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.search.searchers.transformer;

import java.util.*;

public interface SearchInputTransformer {
}
