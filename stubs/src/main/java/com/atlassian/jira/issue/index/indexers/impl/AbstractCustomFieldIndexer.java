// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.index.indexers.impl;

import java.util.*;

public abstract class AbstractCustomFieldIndexer implements com.atlassian.jira.issue.index.indexers.FieldIndexer {
    protected AbstractCustomFieldIndexer(com.atlassian.jira.web.FieldVisibilityManager a0, com.atlassian.jira.issue.fields.CustomField a1) { }
    public void addDocumentFieldsNotSearchable(org.apache.lucene.document.Document a0, com.atlassian.jira.issue.Issue a1) {  }
    public void addDocumentFieldsSearchable(org.apache.lucene.document.Document a0, com.atlassian.jira.issue.Issue a1) {  }
    public String getDocumentFieldId() { return null; }
}
