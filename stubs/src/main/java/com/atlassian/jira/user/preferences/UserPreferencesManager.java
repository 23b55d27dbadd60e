// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.user.preferences;

import java.util.*;

public interface UserPreferencesManager {
    com.atlassian.jira.user.preferences.ExtendedPreferences getExtendedPreferences(com.atlassian.jira.user.ApplicationUser a0);
}
