// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.statistics;

import java.util.*;

public abstract class AbstractCustomFieldStatisticsMapper implements com.atlassian.jira.issue.statistics.StatisticsMapper {
    public AbstractCustomFieldStatisticsMapper(com.atlassian.jira.issue.fields.CustomField a0) { }
    public Comparator getComparator() { return null; }
    protected String getSearchValue(Object a0) { return null; }
    public Object getValueFromLuceneField(String a0) { return null; }
}
