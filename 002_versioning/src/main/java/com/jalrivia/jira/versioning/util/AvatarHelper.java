/*
 * Turns Jira avatar lookups for users and projects into absolute URL strings, returning null
 * instead of failing. Both methods follow the same shape: skip a null subject, ask AvatarService
 * for the URL and convert it to text. A null URI or disabled avatars both count as no avatar.
 */
package com.jalrivia.jira.versioning.util;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.avatar.AvatarsDisabledException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

public class AvatarHelper {

    private final AvatarService avatarService;

    private final JiraAuthenticationContext authenticationContext;

    public AvatarHelper(
            AvatarService avatarService,
            JiraAuthenticationContext authenticationContext) {
        this.avatarService = avatarService;
        this.authenticationContext = authenticationContext;
    }

    public String getAbsoluteAvatarURL(ApplicationUser user, Avatar.Size size) {
        if (user != null) {
            try {
                // The logged-in user is passed as the viewer making the request and may be null
                // for an anonymous request; user is the person whose avatar is wanted.
                URI uri = avatarService.getAvatarAbsoluteURL(authenticationContext.getLoggedInUser(), user, size);
                if (uri == null)
                    return null;
                else {
                    return uri.toString();
                }
            } catch (AvatarsDisabledException ignored) {
            }
        }
        return null;
    }

    public String getProjectAvatarAbsoluteURL(Project project, Avatar.Size size) {
        if (project != null) {
            try {
                URI uri = avatarService.getProjectAvatarAbsoluteURL(project, size);
                if (uri == null)
                    return null;
                else {
                    return uri.toString();
                }
            } catch (AvatarsDisabledException ignored) {
            }
        }
        return null;
    }
}
