// Stand-in for the Structure (ALM Works) API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.almworks.jira.structure.api.item;

public class CoreIdentities {
    /** Item type of Jira issues: an issue row is ItemIdentity.stringId(ISSUE_TYPE, issue id). */
    static final String ISSUE_TYPE = "com.almworks.jira.structure:type-issue";
    public static boolean isIssue(ItemIdentity item) { return item != null && ISSUE_TYPE.equals(item.itemType()); }
}
