// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.searchers;

import java.util.*;

public abstract class AbstractInitializationCustomFieldSearcher implements com.atlassian.jira.issue.customfields.CustomFieldSearcher {
    public AbstractInitializationCustomFieldSearcher() { }
    /**
     * The search getters give null and init does nothing in this stub, unlike Jira, where the
     * subclass must supply them.
     */
    public com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler() { return null; }
    public com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor getDescriptor() { return (com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor) standin.Modules.descriptorOf(this); }
    public com.atlassian.jira.issue.search.searchers.information.SearcherInformation<com.atlassian.jira.issue.fields.CustomField> getSearchInformation() { return null; }
    public com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer getSearchInputTransformer() { return null; }
    public com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer getSearchRenderer() { return null; }
    public void init(com.atlassian.jira.issue.fields.SearchableField a0) {  }
}
