/*
 * Strict "greater than" version function. It returns the versions containing the given one
 * recursively when its project uses the graph and semantic is not forced, or the semantically
 * greater versions otherwise. The version itself is not added.
 */
package com.jalrivia.jira.versioning.versiongraph.jql;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.versiongraph.BasicVersion;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersionServiceImp;

import java.util.Collections;
import java.util.Set;

public class GTVersionJQLFunction extends AbstractSingleArgumentVersionGraphVersionJQLFunction
{
    public GTVersionJQLFunction(final VersionContainsVersionServiceImp versionContainsVersionService, final VersionManager versionManager)
    {
        super(versionManager, versionContainsVersionService);
    }

    @Override
    protected Set<BasicVersion> getVersionsToInclude(long versionId, boolean isSemanticVersionForced) throws NotFoundException
    {
        final Version version = versionManager.getVersion(versionId);
        if (version != null)
        {
            // Same choice as the other single-argument functions: the graph only when it is in use
            // and semantic is not forced.
            if (!isSemanticVersionForced && versionContainsVersionService.isVersionGraphInUse(version.getProjectId()))
            {
                return versionContainsVersionService.getVersionsContainingRecursively(versionId);
            }
            else
            {
                return versionContainsVersionService.getVersionsGreaterThan(versionId);
            }
        }
        // An unknown id gives an empty set, so the outer loop adds nothing for it.
        return Collections.emptySet();
    }
}
