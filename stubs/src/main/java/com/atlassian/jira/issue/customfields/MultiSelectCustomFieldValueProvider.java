// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.transport.FieldValuesHolder;

public class MultiSelectCustomFieldValueProvider implements CustomFieldValueProvider {
    public MultiSelectCustomFieldValueProvider() { }
    /** As Jira: the holder keeps the field's CustomFieldParams under the field id; the value is its values for the null key. */
    public Object getStringValue(CustomField field, FieldValuesHolder holder) {
        Object params = holder.get(field.getId());
        return params instanceof com.atlassian.jira.issue.customfields.view.CustomFieldParams
                ? ((com.atlassian.jira.issue.customfields.view.CustomFieldParams) params).getValuesForNullKey() : params;
    }
}
