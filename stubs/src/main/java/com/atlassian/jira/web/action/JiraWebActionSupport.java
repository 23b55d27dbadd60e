// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.web.action;

import java.util.*;

public class JiraWebActionSupport {
    public JiraWebActionSupport() { }
    public void addError(String a0, String a1) {  }
    public void addErrorMessage(String a0) {  }
    public String doDefault() throws Exception { return null; }
    public String execute() throws Exception { return null; }
    protected javax.servlet.http.HttpServletRequest getHttpRequest() { return null; }
    public com.atlassian.jira.user.ApplicationUser getLoggedInUser() { return null; }
    public com.atlassian.jira.project.ProjectManager getProjectManager() { return null; }
    protected String getRedirect(String a0) { return null; }
    public String getText(String a0, String a1) { return null; }
    public String getText(String a0, String a1, String a2) { return null; }
    public boolean hasAnyErrors() { return false; }
    public boolean hasProjectPermission(com.atlassian.jira.security.plugin.ProjectPermissionKey a0, com.atlassian.jira.project.Project a1) { return false; }
    protected String returnComplete() { return null; }
}
