/*
 * Active Objects entity for a stored bundle: a named release of one project, with start and
 * release dates, a description, released and archived flags, and an optional Jira version id.
 * @Preload loads all columns eagerly, and projectId and bundleName are indexed. The project key
 * accessors are deprecated in favour of projectId.
 */
package com.jalrivia.jira.versioning;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;

@Preload
public interface Bundle extends Entity {
    @Deprecated
    String getProjectKey();

    @Deprecated
    void setProjectKey(String projectkey);

    @Indexed
    Long getProjectId();
    @Indexed
    void setProjectId(Long projectId);

    Date getReleaseDate();

    void setReleaseDate(Date releaseDate);

    Date getStartDate();

    void setStartDate(Date startDate);

    String getDescription();

    void setDescription(String description);

    @Default("false")
    boolean isReleased();

    void setReleased(boolean released);

    Long getVersionId();

    void setVersionId(Long id);

    @Indexed
    String getBundleName();
    @Indexed
    void setBundleName(String bundleName);

    void setArchived(boolean archived);

    @Default("false")
    boolean isArchived();
}
