// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.transaction;

import java.util.*;

public class Txn {
    public static com.atlassian.jira.transaction.Transaction begin() { return null; }
}
