/*
 * JAXB-serializable value object for a project version as the plugin presents it. Field-level XML
 * access means the private fields themselves are marshalled. It can be built from raw values or
 * copied from a Jira Version, and both constructors add two caller-supplied flags: validity and
 * whether the version is a bundle. Identity rests on the id alone, so two instances with the same
 * id but different names or dates are equal. Description, release date and the released flag can
 * change after construction; the other fields are fixed.
 */
package com.jalrivia.jira.versioning;

import com.google.common.base.Preconditions;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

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

    /**
     * Only id and name are checked, and Preconditions throws NullPointerException for either.
     * Description, release date and sequence may be null.
     */
    public Version(Long id, String name, String description, Date releaseDate, boolean isReleased, boolean isValid, Long sequence, boolean archived, boolean isBundle) {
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

    /**
     * Performs no null checks. A null Jira sequence becomes 0L, so a Jira version with no sequence
     * yields getSequence() == 0.
     */
    public Version(com.atlassian.jira.project.version.Version atlasVersion, boolean isValid, boolean isBundle) {
        this.isValid = isValid;
        this.id = atlasVersion.getId();
        this.description = atlasVersion.getDescription();
        this.name = atlasVersion.getName();
        this.releaseDate = atlasVersion.getReleaseDate();
        this.isReleased = atlasVersion.isReleased();
        this.sequence = atlasVersion.getSequence() != null ? atlasVersion.getSequence() : 0L;
        this.archived = atlasVersion.isArchived();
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
        // Uses instanceof, so an instance of a subclass with the same id also compares equal.
        if (!(o instanceof Version)) return false;

        Version version = (Version) o;

        if (!id.equals(version.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashing only the id keeps hashCode consistent with equals, and the setters never change
        // it, so instances stay findable in hash sets after mutation.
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
