// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.fields;

import java.util.*;

public interface CustomField extends com.atlassian.jira.issue.fields.SearchableField {
    com.atlassian.jira.issue.search.ClauseNames getClauseNames();
    com.atlassian.jira.issue.customfields.CustomFieldType<?, ?> getCustomFieldType();
    String getFieldName();
    String getId();
    Long getIdAsLong();
    String getNameKey();
    Object getValue(com.atlassian.jira.issue.Issue a0);
}
