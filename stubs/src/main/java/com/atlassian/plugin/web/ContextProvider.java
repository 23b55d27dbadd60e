// Stand-in for the Atlassian Plugins API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.plugin.web;

import java.util.*;

public interface ContextProvider {
    Map<String, Object> getContextMap(Map<String, Object> a0);
    void init(Map<String, String> a0) throws com.atlassian.plugin.PluginParseException;
}
