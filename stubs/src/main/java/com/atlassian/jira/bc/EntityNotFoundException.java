// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.bc;

import java.util.*;

public class EntityNotFoundException extends RuntimeException {
    public EntityNotFoundException() { }
    public EntityNotFoundException(String message) { super(message); }
}
