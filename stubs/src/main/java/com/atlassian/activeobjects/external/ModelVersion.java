// Stand-in for the Atlassian ActiveObjects API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.activeobjects.external;

import java.util.*;

public class ModelVersion {
    public static com.atlassian.activeobjects.external.ModelVersion valueOf(String a0) { return null; }
}
