/*
 * Holds a real project's id, key, name and avatar URL for serialisation, and exposes the id
 * through WithID. Because serialisation reads the fields directly, name and avatar URL are still
 * sent even though they have only setters.
 */
package com.jalrivia.jira.versioning.subprojects;

import com.jalrivia.jira.versioning.data.WithID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RealProjectImp implements WithID
{
    private Integer id;
    private String name;
    private String avatarURL;
    private String key;

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setName(String name)
    {
        this.name = name;
    }


    @Override
    public Integer getID()
    {
        return id;
    }

    /**
     * The setter takes an Integer to match what getID returns.
     */
    public void setID(Integer ID)
    {
        this.id = ID;
    }

    public void setAvatarURL(String avatarURL)
    {
        this.avatarURL = avatarURL;
    }

    public String getKey()
    {
        return key;
    }
}
