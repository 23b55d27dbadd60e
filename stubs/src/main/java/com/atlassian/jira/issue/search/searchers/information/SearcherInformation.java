// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.search.searchers.information;

import java.util.*;

public interface SearcherInformation<T extends com.atlassian.jira.issue.fields.SearchableField> {
}
