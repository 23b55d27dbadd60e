// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.security;

import java.util.*;

public interface JiraAuthenticationContext {
    Locale getLocale();
    com.atlassian.jira.user.ApplicationUser getLoggedInUser();
}
