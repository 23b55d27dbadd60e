// Stand-in for the Atlassian ActiveObjects API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.activeobjects.external;

import java.util.*;

public interface ActiveObjectsUpgradeTask {
    com.atlassian.activeobjects.external.ModelVersion getModelVersion();
    void upgrade(com.atlassian.activeobjects.external.ModelVersion a0, com.atlassian.activeobjects.external.ActiveObjects a1);
}
