// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.plugin.workflow;

import java.util.*;

public abstract class AbstractWorkflowPluginFactory {
    public AbstractWorkflowPluginFactory() { }
    protected String extractSingleParam(Map<String, Object> a0, String a1) { return null; }
    protected void getVelocityParamsForEdit(Map<String, Object> a0, com.opensymphony.workflow.loader.AbstractDescriptor a1) {  }
    protected void getVelocityParamsForInput(Map<String, Object> a0) {  }
    protected void getVelocityParamsForView(Map<String, Object> a0, com.opensymphony.workflow.loader.AbstractDescriptor a1) {  }
}
