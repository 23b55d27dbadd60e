/*
 * A user's name, display name and avatar address, mapped to XML field by field.
 */
package com.jalrivia.jira.versioning.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserWithAvatar {
    public String username;
    public String avatarURL;
    public String displayName;
}
