// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.statistics;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.Comparator;

public abstract class AbstractCustomFieldStatisticsMapper implements com.atlassian.jira.issue.statistics.StatisticsMapper {
    protected final CustomField customField;
    public AbstractCustomFieldStatisticsMapper(CustomField customField) { this.customField = customField; }
    public abstract Comparator getComparator();
    protected abstract String getSearchValue(Object value);
    public abstract Object getValueFromLuceneField(String documentValue);
}
