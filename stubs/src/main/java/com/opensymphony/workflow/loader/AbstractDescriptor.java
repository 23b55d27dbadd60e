// Stand-in for the OSWorkflow API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.opensymphony.workflow.loader;

import java.util.*;

public abstract class AbstractDescriptor {
}
