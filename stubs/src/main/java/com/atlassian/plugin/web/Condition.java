// Stand-in for the Atlassian Plugins API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.plugin.web;

import java.util.*;

public interface Condition {
    void init(Map<String, String> a0) throws com.atlassian.plugin.PluginParseException;
    boolean shouldDisplay(Map<String, Object> a0);
}
