// Stand-in for the Atlassian Cache API: declares only the members this plug-in calls (see README, "Stand-ins").
// The settings themselves are kept by the stand-in's subclass (standin.jira.MemCacheSettings), made by CacheSettingsBuilder.
package com.atlassian.cache;

import java.util.*;

public class CacheSettings {
}
