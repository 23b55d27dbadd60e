// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.util.dbc;

import java.util.*;

public class Assertions {
    /** The value itself; an IllegalArgumentException naming it when it is null. */
    public static <T> T notNull(String a0, T a1) {
        if (a1 == null) throw new IllegalArgumentException(a0 + " should not be null!");
        return a1;
    }
}
