// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue;

import java.util.*;

public class UpdateIssueRequest {
    private final com.atlassian.jira.event.type.EventDispatchOption eventDispatchOption;

    private UpdateIssueRequest(com.atlassian.jira.event.type.EventDispatchOption eventDispatchOption) {
        this.eventDispatchOption = eventDispatchOption;
    }

    public static com.atlassian.jira.issue.UpdateIssueRequest.UpdateIssueRequestBuilder builder() { return new UpdateIssueRequestBuilder(); }

    @Override public String toString() { return "UpdateIssueRequest[" + (eventDispatchOption == null ? "no event" : "ISSUE_UPDATED") + "]"; }

    public static class UpdateIssueRequestBuilder {
        private com.atlassian.jira.event.type.EventDispatchOption eventDispatchOption = com.atlassian.jira.event.type.EventDispatchOption.ISSUE_UPDATED;
        public com.atlassian.jira.issue.UpdateIssueRequest build() { return new UpdateIssueRequest(eventDispatchOption); }
        public com.atlassian.jira.issue.UpdateIssueRequest.UpdateIssueRequestBuilder eventDispatchOption(com.atlassian.jira.event.type.EventDispatchOption a0) { this.eventDispatchOption = a0; return this; }
    }
}
