// Stand-in for the Atlassian ActiveObjects API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.activeobjects.tx;

import java.util.*;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Transactional {
}
