// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.util;

import java.util.*;

public class JiraVelocityUtils {
    public static Map<String, Object> getDefaultVelocityParams(Map<String, Object> a0, com.atlassian.jira.security.JiraAuthenticationContext a1) { return null; }
}
