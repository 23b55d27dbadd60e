// Stand-in for the Structure (ALM Works) API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.almworks.jira.structure.api.item;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ItemIdentitySet extends AbstractSet<ItemIdentity> {
    private final Set<ItemIdentity> items = new LinkedHashSet<>();
    public static ItemIdentitySet of(String itemType, List<String> ids) {
        ItemIdentitySet set = new ItemIdentitySet();
        ids.forEach(id -> set.items.add(ItemIdentity.stringId(itemType, id)));
        return set;
    }
    @Override public Iterator<ItemIdentity> iterator() { return items.iterator(); }
    @Override public int size() { return items.size(); }
}
