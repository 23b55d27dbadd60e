// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.plugin.workflow;

import java.util.*;

public abstract class AbstractWorkflowPluginFactory {
    public AbstractWorkflowPluginFactory() { }

    /** The one value of a parameter (a String, or a String[] of one value as a form posts it). */
    protected String extractSingleParam(Map<String, Object> params, String name) {
        Object value = params.get(name);
        if (value instanceof String) return (String) value;
        if (value instanceof String[] && ((String[]) value).length == 1) return ((String[]) value)[0];
        throw new IllegalArgumentException("Could not find a single value for parameter '" + name + "': " + params);
    }

    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, com.opensymphony.workflow.loader.AbstractDescriptor descriptor) {  }
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {  }
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, com.opensymphony.workflow.loader.AbstractDescriptor descriptor) {  }
}
