// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.util;

import java.util.*;

public interface I18nHelper {
    String getText(String a0);
    String getText(String a0, String a1);
    String getText(String a0, String a1, String a2);
    public static interface BeanFactory {
        com.atlassian.jira.util.I18nHelper getInstance(com.atlassian.jira.user.ApplicationUser a0);
    }
}
