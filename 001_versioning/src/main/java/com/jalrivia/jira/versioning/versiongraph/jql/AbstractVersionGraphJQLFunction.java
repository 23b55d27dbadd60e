/*
 * Base for the version graph JQL functions. It holds the version manager and the containment
 * service, declares the VERSION data type and a minimum of one argument. It offers two ways to
 * turn an argument string into versions: getVersions tries an id and then a name across projects,
 * and getVersion tries a name within one project and then an id.
 */
package com.jalrivia.jira.versioning.versiongraph.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.MessageSet;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersionServiceImp;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public abstract class AbstractVersionGraphJQLFunction extends AbstractJqlFunction
{
    final VersionContainsVersionServiceImp versionContainsVersionService;
    protected final VersionManager versionManager;

    AbstractVersionGraphJQLFunction(final VersionManager versionManager, final VersionContainsVersionServiceImp versionContainsVersionService)
    {
        this.versionManager = versionManager;
        this.versionContainsVersionService = versionContainsVersionService;
    }

    protected void verifyVersionExist(final MessageSet messages, final String versionParam)
    {
        // An empty project set means any project, so validation only asks whether some version
        // anywhere matches.
        Set<Version> versions = getVersions(Collections.emptySet(), versionParam);
        if (versions.size() == 0)
        {
            messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.mapping.invalid-version-name-error-without-html", versionParam));
        }
    }

    Set<Version> getVersions(final Set<String> determinedProjects, final String versionParam)
    {
        final Set<Version> result = new HashSet<>();
        try
        {
            // An id hit is returned on its own, without the project filter. A numeric string that
            // is not an existing id falls through to the name lookup, so a version named "2" is
            // still found.
            final Version version = versionManager.getVersion(Long.parseLong(versionParam));
            if (version != null)
            {
                result.add(version);
                return result;
            }
        }
        catch ( final NumberFormatException ignored )
        {
            // not a version id, look it up by name
        }

        final Collection<Version> versionsByName = versionManager.getVersionsByName(versionParam);
        for (final Version version : versionsByName)
        {
            // Matches a project by key or by name, and an empty set keeps every match. For
            // example, determined projects {"ABC"} keep versions whose project key or name is ABC.
            if( determinedProjects.isEmpty() || determinedProjects.contains(version.getProject().getKey()) || determinedProjects.contains(version.getProject().getName()))
            {
                result.add(version);
            }
        }

        return result;
    }

    Version getVersion(final long projectId, final String versionParam)
    {
        // The name within the project wins over an id. If the project has a version named "10100",
        // it is chosen over version id 10100. An unknown non-numeric argument returns null.
        Version version = versionManager.getVersion(projectId,versionParam);
        if (version != null)
        {
            return version;
        }

        try
        {
            version = versionManager.getVersion(Long.parseLong(versionParam));
        } catch (NumberFormatException e)
        {
            version = null;
        }
        return version;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        return 1;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType()
    {
        return JiraDataTypes.VERSION;
    }

}
