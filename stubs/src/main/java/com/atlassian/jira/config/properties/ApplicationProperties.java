// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.config.properties;

import java.util.*;

public interface ApplicationProperties {
    String getDefaultBackedString(String a0);
    String getString(String a0);
}
