// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields;

import java.util.*;

public interface CustomFieldValueProvider {
    Object getStringValue(com.atlassian.jira.issue.fields.CustomField a0, com.atlassian.jira.issue.transport.FieldValuesHolder a1);
}
