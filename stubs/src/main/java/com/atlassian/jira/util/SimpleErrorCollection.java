// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleErrorCollection implements ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();
    public SimpleErrorCollection() { }
    public void addError(String field, String message) { errors.put(field, message); }
    public Map<String, String> getErrors() { return errors; }
}
