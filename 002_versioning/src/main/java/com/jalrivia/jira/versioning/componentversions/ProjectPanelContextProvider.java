/*
 * Supplies the project panel's rendering context by adding the logged-in user's display name under
 * "user", or "Anonymous" when nobody is logged in.
 */
package com.jalrivia.jira.versioning.componentversions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.ContextProvider;

import java.util.Map;

/**
 * Provides the context for rendering of the project panel
 *
 */
public class ProjectPanelContextProvider implements ContextProvider
{

    /**
     * No init parameters are used.
     */
    @Override
    public void init(Map<String, String> stringStringMap)
    {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> stringObjectMap)
    {
        final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // Writes into the map the caller passed in and returns that same map.
        stringObjectMap.put("user", user != null ? user.getDisplayName() : "Anonymous");
        return stringObjectMap;
    }

}
