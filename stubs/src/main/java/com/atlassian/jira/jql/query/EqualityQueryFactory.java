// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.resolver.IndexInfoResolver;

public class EqualityQueryFactory<T> implements OperatorSpecificQueryFactory {
    final IndexInfoResolver<T> resolver;
    public EqualityQueryFactory(IndexInfoResolver<T> resolver) { this.resolver = resolver; }
}
