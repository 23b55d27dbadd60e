// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;
import org.apache.lucene.document.Document;

/**
 * Ignores the visibility manager, which Jira's indexer uses to choose searchable or not-searchable
 * indexing.
 */
public abstract class AbstractCustomFieldIndexer implements FieldIndexer {
    private final CustomField customField;
    protected AbstractCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) { this.customField = customField; }
    public abstract void addDocumentFieldsNotSearchable(Document doc, Issue issue);
    public abstract void addDocumentFieldsSearchable(Document doc, Issue issue);
    public String getDocumentFieldId() { return customField.getId(); }
}
