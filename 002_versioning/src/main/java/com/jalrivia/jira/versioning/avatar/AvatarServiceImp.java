/*
 * Builds UserWithAvatar views from Jira users. It copies the username and display name, and asks
 * AvatarHelper for the absolute URL of the user's small avatar.
 */
package com.jalrivia.jira.versioning.avatar;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.user.ApplicationUser;
import com.jalrivia.jira.versioning.data.UserWithAvatar;
import com.jalrivia.jira.versioning.util.AvatarHelper;

public class AvatarServiceImp implements AvatarService {

    private final AvatarHelper avatarHelper;


    public AvatarServiceImp(AvatarHelper avatarHelper) {
        this.avatarHelper = avatarHelper;
    }

    @Override
    public UserWithAvatar buildUserWithAvatar(final ApplicationUser user) {

        // A null user yields null rather than a view with empty fields, so callers must check the
        // result for null.
        if (user == null) {
            return null;
        }

        final UserWithAvatar userWithAvatar = new UserWithAvatar();
        userWithAvatar.username = user.getUsername();
        userWithAvatar.displayName = user.getDisplayName();
        userWithAvatar.avatarURL = avatarHelper.getAbsoluteAvatarURL(user, Avatar.Size.SMALL);

        return userWithAvatar;
    }
}
