// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.converters;

import java.util.*;

public interface DatePickerConverter {
    String getString(Date a0);
    java.sql.Timestamp getTimestamp(String a0) throws com.atlassian.jira.issue.customfields.impl.FieldValidationException;
}
