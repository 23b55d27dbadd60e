// Stand-in for the OSWorkflow API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.opensymphony.workflow.loader;

import java.util.*;

public class ValidatorDescriptor extends com.opensymphony.workflow.loader.AbstractDescriptor {
    private final Map args = new HashMap();

    /** The validator's arguments (as stored in the workflow; modifiable). */
    public Map getArgs() { return args; }
}
