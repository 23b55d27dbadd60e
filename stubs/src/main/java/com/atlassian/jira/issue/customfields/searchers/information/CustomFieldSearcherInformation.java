// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.searchers.information;

import java.util.*;

public class CustomFieldSearcherInformation implements com.atlassian.jira.issue.search.searchers.information.SearcherInformation<com.atlassian.jira.issue.fields.CustomField> {
    public CustomFieldSearcherInformation(String a0, String a1, List<? extends com.atlassian.jira.issue.index.indexers.FieldIndexer> a2, java.util.concurrent.atomic.AtomicReference<com.atlassian.jira.issue.fields.CustomField> a3) { }
    public String getId() { return null; }
}
