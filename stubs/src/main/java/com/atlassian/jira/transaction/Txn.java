// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
// The stand-in's data is in memory and written at once, so a transaction has nothing to commit or roll back.
package com.atlassian.jira.transaction;

import java.util.*;

public class Txn {
    public static com.atlassian.jira.transaction.Transaction begin() {
        return new com.atlassian.jira.transaction.Transaction() {
            private boolean committed;
            @Override public void commit() { committed = true; }
            @Override public void finallyRollbackIfNotCommitted() { /* nothing was held back */ }
            @Override public String toString() { return committed ? "Transaction[committed]" : "Transaction[open]"; }
        };
    }
}
