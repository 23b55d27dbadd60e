// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.web;

import java.util.*;

public class ExecutingHttpRequest {
    public static javax.servlet.http.HttpServletRequest get() { return null; }
}
