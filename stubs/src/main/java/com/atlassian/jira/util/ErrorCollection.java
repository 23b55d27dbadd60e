// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.util;

import java.util.*;

public interface ErrorCollection {
    void addError(String a0, String a1);
}
