// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.event.type;

public interface EventDispatchOption {
    EventDispatchOption ISSUE_UPDATED = new EventDispatchOption() { };
}
