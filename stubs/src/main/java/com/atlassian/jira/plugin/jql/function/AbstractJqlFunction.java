// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.plugin.jql.function;

import java.util.*;

public abstract class AbstractJqlFunction {
    public AbstractJqlFunction() { }
    /**
     * This body and the null or zero bodies below are abstract in Jira, so a subclass must supply
     * them.
     */
    public com.atlassian.jira.JiraDataType getDataType() { return null; }
    protected com.atlassian.jira.util.I18nHelper getI18n() { return new com.atlassian.jira.web.bean.I18nBean(standin.Host.user()); }
    public int getMinimumNumberOfExpectedArguments() { return 0; }
    public List<com.atlassian.jira.jql.operand.QueryLiteral> getValues(com.atlassian.jira.jql.query.QueryCreationContext a0, com.atlassian.query.operand.FunctionOperand a1, com.atlassian.query.clause.TerminalClause a2) { return null; }
    public com.atlassian.jira.util.MessageSet validate(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.query.operand.FunctionOperand a1, com.atlassian.query.clause.TerminalClause a2) { return null; }
}
