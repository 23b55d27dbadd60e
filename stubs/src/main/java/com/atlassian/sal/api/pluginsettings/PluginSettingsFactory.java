// Stand-in for the Atlassian SAL API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.sal.api.pluginsettings;

import java.util.*;

public interface PluginSettingsFactory {
    com.atlassian.sal.api.pluginsettings.PluginSettings createGlobalSettings();
}
