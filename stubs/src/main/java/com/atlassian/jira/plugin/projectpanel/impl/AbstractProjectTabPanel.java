// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.plugin.projectpanel.impl;

import com.atlassian.jira.plugin.projectpanel.ProjectTabPanel;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractProjectTabPanel implements ProjectTabPanel {
    protected JiraAuthenticationContext authenticationContext = standin.Host.get(JiraAuthenticationContext.class);
    private ProjectTabPanelModuleDescriptor descriptor;

    public AbstractProjectTabPanel() { }
    public void init(ProjectTabPanelModuleDescriptor descriptor) { this.descriptor = descriptor; }
    public String getHtml(BrowseContext ctx) { return descriptor.getHtml("view", createVelocityParams(ctx)); }
    protected Map<String, Object> createVelocityParams(BrowseContext ctx) {
        Map<String, Object> params = new HashMap<>(ctx.createParameterMap());
        params.put("user", authenticationContext.getLoggedInUser());
        return params;
    }
    public boolean showPanel(BrowseContext ctx) { return true; }
}
