// Stand-in for the OSWorkflow API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.opensymphony.workflow;

import java.util.*;

public interface Validator {
    void validate(Map a0, Map a1, com.opensymphony.module.propertyset.PropertySet a2) throws com.opensymphony.workflow.InvalidInputException;
}
