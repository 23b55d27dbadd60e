// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue;

import java.util.*;

public class UpdateIssueRequest {
    public static com.atlassian.jira.issue.UpdateIssueRequest.UpdateIssueRequestBuilder builder() { return null; }
    public static class UpdateIssueRequestBuilder {
        public com.atlassian.jira.issue.UpdateIssueRequest build() { return null; }
        public com.atlassian.jira.issue.UpdateIssueRequest.UpdateIssueRequestBuilder eventDispatchOption(com.atlassian.jira.event.type.EventDispatchOption a0) { return null; }
    }
}
