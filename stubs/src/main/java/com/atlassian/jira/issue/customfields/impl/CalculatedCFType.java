// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
// A calculated field type: the value comes from getValueFromIssue (CustomField.getValue of the stand-in calls it).
package com.atlassian.jira.issue.customfields.impl;

import java.util.*;

public abstract class CalculatedCFType<T, S> implements com.atlassian.jira.issue.customfields.CustomFieldType<T, S> {
    public CalculatedCFType() { }
    public S getSingularObjectFromString(String a0) throws com.atlassian.jira.issue.customfields.impl.FieldValidationException { return null; }
    public String getStringFromSingularObject(S a0) { return a0 == null ? null : a0.toString(); }
    public T getValueFromIssue(com.atlassian.jira.issue.fields.CustomField a0, com.atlassian.jira.issue.Issue a1) { return null; }
    /** The parameters every field view gets (a fresh map the subclass adds to). */
    public Map<String, Object> getVelocityParameters(com.atlassian.jira.issue.Issue a0, com.atlassian.jira.issue.fields.CustomField a1, com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem a2) {
        return new HashMap<>();
    }
    public String getKey() { return standin.Modules.keyOf(this); }
}
