/*
 * Shared base for the version-graph JQL functions. It holds VersionManager and the version
 * service, and it resolves user-supplied version references that may be numeric ids or names.
 * Every function built on it declares the VERSION data type and needs at least one argument unless
 * it overrides that minimum.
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
    final VersionContainsVersionServiceImp versionService;
    protected final VersionManager versionManager;

    AbstractVersionGraphJQLFunction(VersionManager versionManager, VersionContainsVersionServiceImp versionService)
    {
        this.versionManager = versionManager;
        this.versionService = versionService;
    }

    protected void checkVersionName(MessageSet messageSet, String versionName)
    {
        // Passing an empty project set means a name that exists in any project passes the check.
        Set<Version> versions = findVersions(Collections.emptySet(), versionName);
        if (versions.size() == 0)
        {
            messageSet.addErrorMessage(getI18n().getText("com.jalrivia.jira.mapping.invalid-version-name-error-without-html", versionName));
        }
    }

    Set<Version> findVersions(Set<String> projectKeys, String versionName)
    {
        Set<Version> versions = new HashSet<>();
        try {
            // A numeric string that matches a version id wins outright, so "10001" returns only
            // that version. A numeric string with no matching id falls through to the name lookup,
            // so a version literally named "2" can still be found.
            Version v = versionManager.getVersion(Long.parseLong(versionName));
            if (v != null) {
                versions.add(v);
                return versions;
            }
        }
        catch (NumberFormatException ignore) {

        }
        Collection<Version> allVersionsNamedAs = versionManager.getVersionsByName(versionName);
        for (Version version : allVersionsNamedAs) {
            // An empty projectKeys applies no filter. Otherwise the version's project must match
            // either by key or by name.
            if (projectKeys.isEmpty() || (projectKeys.contains(version.getProject().getKey()) || projectKeys.contains(version.getProject().getName())))
            {
                versions.add(version);
            }
        }
        return versions;
    }

    Version findVersion(long projectId, String versionName)
    {
        // Unlike findVersions, this tries the name first within the one project and only then
        // parses it as an id. The id lookup is not limited to that project. Returns null when
        // neither lookup matches.
        Version version = versionManager.getVersion(projectId, versionName);
        if (version != null)
        {
            return version;
        }

        try
        {
            return versionManager.getVersion(Long.parseLong(versionName));
        }
        catch (NumberFormatException ignore)
        {

        }
        return null;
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
