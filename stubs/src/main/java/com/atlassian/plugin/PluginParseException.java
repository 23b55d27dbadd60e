// Stand-in for the Atlassian Plugins API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.plugin;

import java.util.*;

public class PluginParseException extends RuntimeException {
    public PluginParseException() { }
    public PluginParseException(String message) { super(message); }
}
