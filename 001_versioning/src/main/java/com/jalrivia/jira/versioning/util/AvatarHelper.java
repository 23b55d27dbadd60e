/*
 * Turns user and project avatars into absolute URL strings through Jira's AvatarService. Both
 * methods follow one pattern: a null input, a null URI or disabled avatars all give null instead
 * of an exception. Callers therefore get either a usable string or null.
 */
package com.jalrivia.jira.versioning.util;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.avatar.AvatarsDisabledException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

public class AvatarHelper
{
	private final AvatarService avatarService;
	private final JiraAuthenticationContext authenticationContext;

	public AvatarHelper(AvatarService avatarService, JiraAuthenticationContext authenticationContext)
	{
		this.avatarService = avatarService;
		this.authenticationContext = authenticationContext;
	}

	public String getAbsoluteAvatarURL(ApplicationUser user, Avatar.Size avatarSize)
	{
		if (user != null)
		{
			try
			{
				// The first argument is the viewing user, taken from the current request, and the
				// second is the user whose avatar is wanted.
				URI avatarAbsoluteURL = avatarService.getAvatarAbsoluteURL(
						authenticationContext.getLoggedInUser(),
						user,
						avatarSize
				);
				if (avatarAbsoluteURL == null) return null;
				return avatarAbsoluteURL.toString();
			}
			catch (AvatarsDisabledException e)
			{
				// Disabled avatars are reported the same way as a missing user: a null URL.
				return null;
			}
		}
		return null;
	}

	public String getProjectAvatarAbsoluteURL(Project project, Avatar.Size avatarSize)
	{
		if (project != null)
		{
			try
			{
				// Unlike the user lookup, no viewing user is passed for project avatars.
				URI avatarAbsoluteURL = avatarService.getProjectAvatarAbsoluteURL(project, avatarSize);
				if (avatarAbsoluteURL == null) return null;
				return avatarAbsoluteURL.toString();
			}
			catch (AvatarsDisabledException e)
			{
				return null;
			}
		}
		return null;
	}
}
