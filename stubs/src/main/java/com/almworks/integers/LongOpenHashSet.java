// Stand-in for the Structure (ALM Works) API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.almworks.integers;

import java.util.*;

public class LongOpenHashSet {
    public LongOpenHashSet() { }
}
