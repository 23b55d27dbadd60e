/*
 * Active Objects row that ties a bundle, by its integer id, to one component and one version.
 */
package com.jalrivia.jira.versioning;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;

@Preload
public interface BundleContent extends Entity {
    @Indexed
    int getBundleId();
    @Indexed
    void setBundleId(int bundleId);

    void setComponentId(Long componentId);
    Long getComponentId();

    Long getVersionId();
    void setVersionId(Long versionId);
}
