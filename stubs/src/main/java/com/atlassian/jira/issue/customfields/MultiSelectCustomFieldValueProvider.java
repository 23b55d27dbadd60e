// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.transport.FieldValuesHolder;

public class MultiSelectCustomFieldValueProvider implements CustomFieldValueProvider {
    public MultiSelectCustomFieldValueProvider() { }
    public Object getStringValue(CustomField field, FieldValuesHolder holder) { return holder.get(field.getId()); }
}
