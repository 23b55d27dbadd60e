/*
 * Works out which versions this single-argument JQL function matches for a version id. When
 * semantic ordering is forced, or the version's project does not use the version graph, it returns
 * what getVersionsLessThan gives; otherwise it returns the versions the graph contains recursively
 * under that id. An id with no version yields an empty set rather than an error.
 */
package com.jalrivia.jira.versioning.versiongraph.jql;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.versiongraph.BasicVersion;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersionServiceImp;

import java.util.Collections;
import java.util.Set;

public class LTVersionJQLFunction extends AbstractSingleArgumentVersionGraphVersionJQLFunction {

    public LTVersionJQLFunction(VersionContainsVersionServiceImp versionContainsVersionService, VersionManager versionManager) {
        super(versionManager, versionContainsVersionService);
    }

    @Override
    protected Set<BasicVersion> getVersionsToInclude(long versionId, boolean isSemanticVersionForced) throws NotFoundException {
        Version version = versionManager.getVersion(versionId);
        if(version != null) {
            // Both branches pass the raw id on, so the Version lookup above only decides the
            // branch and guards against unknown ids.
            if (isSemanticVersionForced || !versionContainsVersionService.isVersionGraphInUse(version.getProjectId())) {
                return versionContainsVersionService.getVersionsLessThan(versionId);
            } else {
                return versionContainsVersionService.getVersionsContainedRecursively(versionId);
            }
        } else {
            return Collections.emptySet();
        }
    }
}
