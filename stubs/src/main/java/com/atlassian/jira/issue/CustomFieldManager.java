// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue;

import java.util.*;

public interface CustomFieldManager {
    com.atlassian.jira.issue.fields.CustomField createCustomField(String a0, String a1, com.atlassian.jira.issue.customfields.CustomFieldType a2, com.atlassian.jira.issue.customfields.CustomFieldSearcher a3, List<com.atlassian.jira.issue.context.JiraContextNode> a4, List<com.atlassian.jira.issue.issuetype.IssueType> a5);
    com.atlassian.jira.issue.fields.CustomField getCustomFieldObject(String a0);
    List<com.atlassian.jira.issue.fields.CustomField> getCustomFieldObjects();
    Collection<com.atlassian.jira.issue.fields.CustomField> getCustomFieldObjectsByName(String a0);
    com.atlassian.jira.issue.customfields.CustomFieldSearcher getCustomFieldSearcher(String a0);
    com.atlassian.jira.issue.customfields.CustomFieldType getCustomFieldType(String a0);
}
