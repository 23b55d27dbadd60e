// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.impl;

import java.util.*;

public class FieldValidationException extends RuntimeException {
    public FieldValidationException() { }
    public FieldValidationException(String message) { super(message); }
}
