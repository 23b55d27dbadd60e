// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.util.dbc;

import java.util.*;

public class Assertions {
    public static <T> T notNull(String a0, T a1) { return null; }
}
