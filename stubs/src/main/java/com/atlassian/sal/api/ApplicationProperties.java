// Stand-in for the Atlassian SAL API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.sal.api;

import java.util.*;

public interface ApplicationProperties {
    String getVersion();
}
