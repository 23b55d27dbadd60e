// Stand-in for the Atlassian SAL API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.sal.api.pluginsettings;

import java.util.*;

public interface PluginSettings {
    Object get(String a0);
    Object put(String a0, Object a1);
    Object remove(String a0);
}
