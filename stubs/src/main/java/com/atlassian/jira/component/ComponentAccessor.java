// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.component;

import standin.Host;

public class ComponentAccessor {
    public static com.atlassian.jira.config.properties.ApplicationProperties getApplicationProperties() { return getComponent(com.atlassian.jira.config.properties.ApplicationProperties.class); }
    public static com.atlassian.jira.avatar.AvatarService getAvatarService() { return getComponent(com.atlassian.jira.avatar.AvatarService.class); }
    /**
     * Looks the type up in standin.Host rather than in Jira's component container, so every
     * accessor here gives whatever that host holds.
     */
    public static <T> T getComponent(Class<T> type) { return Host.get(type); }
    public static com.atlassian.jira.security.GlobalPermissionManager getGlobalPermissionManager() { return getComponent(com.atlassian.jira.security.GlobalPermissionManager.class); }
    public static com.atlassian.jira.util.I18nHelper.BeanFactory getI18nHelperFactory() { return getComponent(com.atlassian.jira.util.I18nHelper.BeanFactory.class); }
    public static com.atlassian.jira.issue.IssueManager getIssueManager() { return getComponent(com.atlassian.jira.issue.IssueManager.class); }
    public static com.atlassian.jira.security.JiraAuthenticationContext getJiraAuthenticationContext() { return getComponent(com.atlassian.jira.security.JiraAuthenticationContext.class); }
    public static com.atlassian.jira.security.PermissionManager getPermissionManager() { return getComponent(com.atlassian.jira.security.PermissionManager.class); }
    public static com.atlassian.jira.bc.project.component.ProjectComponentManager getProjectComponentManager() { return getComponent(com.atlassian.jira.bc.project.component.ProjectComponentManager.class); }
}
