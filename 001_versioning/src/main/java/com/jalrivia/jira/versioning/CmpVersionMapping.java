/*
 * Active Objects entity for one stored link between a project component and a version, with its
 * own start and release dates, release and archive flags, and description; @Preload loads every
 * column eagerly, and the inherited Entity supplies the integer ID.
 */
package com.jalrivia.jira.versioning;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface CmpVersionMapping extends Entity
{
    public Long getProjectId();
    public void setProjectId(Long projectId);
    
    public Long getComponentId();
    public void setComponentId(Long componentId);
    
    public Long getVersionId();
    public void setVersionId(Long versionId);
    
    public Date getReleaseDate();
    public void setReleaseDate(Date releaseDate);
    
    public Date getStartDate();
    public void setStartDate(Date startDate);

    public boolean isReleased();
    public void setReleased(boolean released);

    /**
     * Unlimited length lets descriptions go beyond the default string column size.
     */
    @StringLength(value = StringLength.UNLIMITED)
    public String getDescription();

    @StringLength(value = StringLength.UNLIMITED)
    public void setDescription(String description);

    public void setArchived(boolean archived);
    public boolean isArchived();
}
