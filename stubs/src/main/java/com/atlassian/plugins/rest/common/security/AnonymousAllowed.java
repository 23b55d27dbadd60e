// Stand-in for the Atlassian Plugins API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.plugins.rest.common.security;

import java.util.*;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface AnonymousAllowed {
}
