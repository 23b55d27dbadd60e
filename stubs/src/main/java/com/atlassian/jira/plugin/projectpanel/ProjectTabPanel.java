// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.plugin.projectpanel;

import java.util.*;

public interface ProjectTabPanel {
    String getHtml(com.atlassian.jira.project.browse.BrowseContext a0);
    void init(com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor a0);
    boolean showPanel(com.atlassian.jira.project.browse.BrowseContext a0);
}
