// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {
    private final Set<String> errors = new LinkedHashSet<>();
    public MessageSetImpl() { }
    public void addErrorMessage(String message) { errors.add(message); }
    public Set<String> getErrorMessages() { return errors; }
    public boolean hasAnyErrors() { return !errors.isEmpty(); }
}
