// Stand-in for the OSWorkflow API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.opensymphony.module.propertyset;

import java.util.*;

public interface PropertySet {
}
