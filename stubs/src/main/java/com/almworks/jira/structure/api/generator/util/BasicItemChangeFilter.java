// Stand-in for the Structure (ALM Works) API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.almworks.jira.structure.api.generator.util;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.item.ItemIdentity;
import java.util.Set;

public class BasicItemChangeFilter {
    private final Set<ItemIdentity> items;
    public BasicItemChangeFilter(LongOpenHashSet issues, Set<ItemIdentity> items) { this.items = items; }
    protected void recordItem(ItemIdentity item) { items.add(item); }
}
