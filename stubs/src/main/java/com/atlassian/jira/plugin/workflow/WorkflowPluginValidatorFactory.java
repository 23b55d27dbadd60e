// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.plugin.workflow;

import java.util.*;

public interface WorkflowPluginValidatorFactory {
    Map<String, Object> getDescriptorParams(Map<String, Object> a0);
}
