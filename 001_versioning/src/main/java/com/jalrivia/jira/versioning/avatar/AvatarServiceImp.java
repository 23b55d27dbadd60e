/*
 * Builds a UserWithAvatar for a Jira user by copying its username and display name and asking
 * AvatarHelper for the absolute URL of its small avatar.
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
    public UserWithAvatar getUserWithAvatar(ApplicationUser user) {
        // A null user yields null, not an empty UserWithAvatar, so callers must check the result.
        if(user == null)
            return null;

        UserWithAvatar person = new UserWithAvatar();
        person.username = user.getUsername();
        person.displayName = user.getDisplayName();
        person.avatarURL = avatarHelper.getAbsoluteAvatarURL(user, Avatar.Size.SMALL);
        return person;
    }
}
