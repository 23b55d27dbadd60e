/*
 * "Greater or equal" version function. For the given version, it takes the versions that contain
 * it recursively in the graph, or the semantically greater versions when the graph is not in use
 * or semantic is forced. It then adds the version itself.
 */
package com.jalrivia.jira.versioning.versiongraph.jql;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.versiongraph.BasicVersion;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersionServiceImp;

import java.util.Collections;
import java.util.Set;

public class GEVersionJQLFunction extends AbstractSingleArgumentVersionGraphVersionJQLFunction
{
    public GEVersionJQLFunction(final VersionContainsVersionServiceImp versionContainsVersionService, final VersionManager versionManager)
    {
        super(versionManager, versionContainsVersionService);
    }

    @Override
    protected Set<BasicVersion> getVersionsToInclude(long versionId,boolean isSemanticVersionForced) throws NotFoundException
    {
        final Version version = versionManager.getVersion(versionId);
        if (version != null)
        {
            final Set<BasicVersion> versionsToInclude;
            // The graph is used only when semantic is not forced and the version's project uses
            // it.
            if (!isSemanticVersionForced && versionContainsVersionService.isVersionGraphInUse(version.getProjectId()))
            {
                versionsToInclude = versionContainsVersionService.getVersionsContainingRecursively(versionId);
            }
            else
            {
                versionsToInclude = versionContainsVersionService.getVersionsGreaterThan(versionId);
            }
            // Adding the version itself is what makes this "or equal" compared with
            // GTVersionJQLFunction. Because the result is a set, the version appears once even if
            // the service already returned it.
            versionsToInclude.add(versionContainsVersionService.versionIdToBasicVersion(versionId).get());
            return versionsToInclude;
        }
        // An unknown id gives no versions, so it adds no literals.
        return Collections.emptySet();
    }
}
