// Stand-in for the Structure (ALM Works) API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.almworks.integers;

public class LongOpenHashSet {
    private final java.util.Set<Long> values = new java.util.HashSet<>();
    public LongOpenHashSet() { }
    @Override public String toString() { return values.toString(); }
}
