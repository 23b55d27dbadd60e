// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.web;

import java.util.*;

public interface FieldVisibilityManager {
    boolean isFieldHiddenInAllSchemes(Long a0, String a1, List<String> a2);
}
