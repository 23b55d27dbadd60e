// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.datetime;

import java.util.*;

public interface DateTimeFormatter {
    com.atlassian.jira.datetime.DateTimeFormatter forLoggedInUser();
    String format(Date a0);
    Date parse(String a0);
    com.atlassian.jira.datetime.DateTimeFormatter withStyle(com.atlassian.jira.datetime.DateTimeStyle a0);
}
