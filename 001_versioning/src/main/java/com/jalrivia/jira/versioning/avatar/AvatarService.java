/*
 * Contract for turning a Jira user into a UserWithAvatar view object.
 */
package com.jalrivia.jira.versioning.avatar;

import com.atlassian.jira.user.ApplicationUser;
import com.jalrivia.jira.versioning.data.UserWithAvatar;

public interface AvatarService {
    UserWithAvatar getUserWithAvatar(ApplicationUser user);
}
