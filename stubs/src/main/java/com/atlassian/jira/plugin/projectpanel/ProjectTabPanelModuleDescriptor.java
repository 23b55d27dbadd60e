// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.plugin.projectpanel;

import java.util.*;

public interface ProjectTabPanelModuleDescriptor extends com.atlassian.jira.plugin.TabPanelModuleDescriptor<com.atlassian.jira.plugin.projectpanel.ProjectTabPanel> {
}
