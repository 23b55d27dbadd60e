// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.avatar;

import java.util.*;

public interface Avatar {
    public static enum Size {
        SMALL;
        public static com.atlassian.jira.avatar.Avatar.Size smallerThan(int a0) { return null; }
    }
}
