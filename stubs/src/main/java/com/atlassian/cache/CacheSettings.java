// Stand-in for the Atlassian Cache API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.cache;

import java.util.*;

public class CacheSettings {
}
