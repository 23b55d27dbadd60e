// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields;

import java.util.*;

public interface SortableCustomField<T> {
    int compare(T a0, T a1, com.atlassian.jira.issue.fields.config.FieldConfig a2);
}
