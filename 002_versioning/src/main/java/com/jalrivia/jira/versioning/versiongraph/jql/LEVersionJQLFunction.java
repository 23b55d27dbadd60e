/*
 * Less-or-equal version JQL function. For a resolved version it returns the versions below it plus
 * the version itself. "Below" means semantic ordering when the flag is given or the project has no
 * version graph in use, and the versions it contains in the graph otherwise.
 */
package com.jalrivia.jira.versioning.versiongraph.jql;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.versiongraph.BasicVersion;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersionServiceImp;

import java.util.Collections;
import java.util.Set;

public class LEVersionJQLFunction extends AbstractSingleArgumentVersionGraphVersionJQLFunction
{
    public LEVersionJQLFunction(VersionContainsVersionServiceImp versionService, VersionManager versionManager)
    {
        super(versionManager, versionService);
    }

    @Override
    protected Set<BasicVersion> getBasicVersions(long id, boolean semantic)
    {
        final Version version = versionManager.getVersion(id);
        if (version != null)
        {
            Set<BasicVersion> basicVersions;
            if (semantic || !versionService.isVersionGraphInUse(version.getProjectId()))
            {
                basicVersions = versionService.getVersionsLessThan(id);
            }
            else
            {
                basicVersions = versionService.getVersionsContainedRecursively(id);
            }
            // Adding the version itself to the service's strict result makes the comparison
            // inclusive. The add changes the set the service returned.
            basicVersions.add(versionService.findBasicVersion(id).get());
            return basicVersions;
        }
        // A version id that VersionManager does not know matches nothing.
        return Collections.emptySet();
    }
}
