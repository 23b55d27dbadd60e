// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.operator;

import com.atlassian.query.operator.Operator;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class OperatorClasses {
    /**
     * Every operator here, unlike Jira's set of only equality and EMPTY operators.
     */
    public static final Set<Operator> EQUALITY_OPERATORS_WITH_EMPTY = Collections.unmodifiableSet(EnumSet.allOf(Operator.class));
}
