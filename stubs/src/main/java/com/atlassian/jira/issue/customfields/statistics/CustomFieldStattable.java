// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.statistics;

import java.util.*;

public interface CustomFieldStattable {
    default com.atlassian.jira.issue.statistics.StatisticsMapper getStatisticsMapper(com.atlassian.jira.issue.fields.CustomField a0) { return null; }
}
