/*
 * Carries a Jira project version as a JAXB-mapped transfer object, with two flags of its own:
 * whether the version is valid and whether it is a bundle. One constructor takes explicit values
 * and requires an id and a name; the other copies its values from a Jira Version. Identity is the
 * id alone, so equals and hashCode treat two objects with the same id as the same version,
 * whatever their other fields hold.
 */
package com.jalrivia.jira.versioning;

import com.google.common.base.Preconditions;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Field access means the private fields themselves, including isValid and isBundle, are what gets
 * marshalled, not the getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Version {

    private Long id;
    private String name;
    private String description;
    private Date releaseDate;
    private Long sequence;
    private boolean isReleased;
    private boolean archived;
    private boolean isValid;
    private boolean isBundle;

    public Version(final Long id,
                   final String name,
                   final String description,
                   final Date releaseDate,
                   final boolean isReleased,
                   final boolean isValid,
                   final Long sequence,
                   final boolean archived,
                   boolean isBundle) {

        // Guava's checkNotNull throws NullPointerException here, so the id-based equals and
        // hashCode can rely on a non-null id for objects built this way.
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(name);

        this.id = id;
        this.name = name;
        this.description = description;
        this.releaseDate = releaseDate;
        this.isReleased = isReleased;
        this.isValid = isValid;
        this.sequence = sequence;
        this.archived = archived;
        this.isBundle = isBundle;
    }

    public Version(final com.atlassian.jira.project.version.Version version, boolean isValid, boolean isBundle) {

        this.isValid = isValid;
        this.id = version.getId();
        this.description = version.getDescription();
        this.name = version.getName();
        this.releaseDate = version.getReleaseDate();
        this.isReleased = version.isReleased();
        // A missing Jira sequence becomes 0, so getSequence never returns null for versions built
        // from Jira. Example: a null sequence gives 0L.
        this.sequence = version.getSequence() != null ? version.getSequence() : Long.valueOf(0L);
        this.archived = version.isArchived();
        this.isBundle = isBundle;
    }

    public boolean isBundle() {
        return isBundle;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public boolean isReleased() {
        return isReleased;
    }

    public boolean isValid() {
        return isValid;
    }

    public Long getSequence() {
        return sequence;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if(!(o instanceof Version)) return false;

        Version version = (Version)o;

        // Only the ids are compared; name, dates and flags may differ between equal objects.
        if(!id.equals(version.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setReleased(boolean released) {
        isReleased = released;
    }

    public boolean isArchived() {
        return archived;
    }
}
