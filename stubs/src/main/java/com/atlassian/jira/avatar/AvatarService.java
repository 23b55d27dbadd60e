// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.avatar;

import java.util.*;

public interface AvatarService {
    java.net.URI getAvatarAbsoluteURL(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.jira.user.ApplicationUser a1, com.atlassian.jira.avatar.Avatar.Size a2);
    java.net.URI getProjectAvatarAbsoluteURL(com.atlassian.jira.project.Project a0, com.atlassian.jira.avatar.Avatar.Size a1);
}
