// Stand-in for the Atlassian Plugins API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.plugin.event.events;

import java.util.*;

public class PluginEnabledEvent {
}
