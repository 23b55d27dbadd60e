// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.avatar;

import java.util.*;

public class AvatarsDisabledException extends RuntimeException {
    public AvatarsDisabledException() { }
    public AvatarsDisabledException(String message) { super(message); }
}
