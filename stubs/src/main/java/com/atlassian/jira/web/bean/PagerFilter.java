// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.web.bean;

import java.util.*;

public class PagerFilter {
    public static com.atlassian.jira.web.bean.PagerFilter getUnlimitedFilter() { return null; }
}
