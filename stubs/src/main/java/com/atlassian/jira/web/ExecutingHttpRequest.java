// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.web;

public class ExecutingHttpRequest {
    /** The request the current thread serves (null outside a request). */
    public static javax.servlet.http.HttpServletRequest get() { return standin.Host.request(); }
}
