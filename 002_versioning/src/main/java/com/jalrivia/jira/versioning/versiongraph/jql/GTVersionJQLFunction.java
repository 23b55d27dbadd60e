/*
 * Greater-than version JQL function. It returns the versions above the resolved version, excluding
 * the version itself: semantically greater ones when the flag is set or the project has no version
 * graph in use, and the versions containing it in the graph otherwise.
 */
package com.jalrivia.jira.versioning.versiongraph.jql;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.versiongraph.BasicVersion;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersionServiceImp;

import java.util.Collections;
import java.util.Set;

public class GTVersionJQLFunction extends AbstractSingleArgumentVersionGraphVersionJQLFunction
{
    public GTVersionJQLFunction(VersionContainsVersionServiceImp versionService, VersionManager versionManager)
    {
        super(versionManager, versionService);
    }

    @Override
    protected Set<BasicVersion> getBasicVersions(long id, boolean semantic)
    {
        final Version version = versionManager.getVersion(id);
        if (version != null)
        {
            // The same rule as the other comparison functions applies: an explicit flag, or a
            // project without a graph, forces semantic ordering.
            if (semantic || !versionService.isVersionGraphInUse(version.getProjectId()))
            {
                return versionService.getVersionsGreaterThan(id);
            }
            else
            {
                return versionService.getVersionsContainingRecursively(id);
            }
        }
        // A version id that VersionManager does not know matches nothing.
        return Collections.emptySet();
    }
}
