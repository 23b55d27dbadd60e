// Stand-in for the Atlassian Events API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.event.api;

import java.util.*;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface EventListener {
}
