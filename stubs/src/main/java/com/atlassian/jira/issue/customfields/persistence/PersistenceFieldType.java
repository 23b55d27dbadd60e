// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.persistence;

public class PersistenceFieldType {
    public static final PersistenceFieldType TYPE_DECIMAL = new PersistenceFieldType();
}
