// Stand-in for the Structure (ALM Works) API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.almworks.jira.structure.api.item;

import java.util.Objects;

public class ItemIdentity {
    private final String itemType;
    private final String id;
    private ItemIdentity(String itemType, String id) { this.itemType = itemType; this.id = id; }
    public static ItemIdentity stringId(String itemType, String id) { return new ItemIdentity(itemType, id); }
    String itemType() { return itemType; }
    @Override public boolean equals(Object o) {
        return o instanceof ItemIdentity && ((ItemIdentity) o).itemType.equals(itemType) && ((ItemIdentity) o).id.equals(id);
    }
    @Override public int hashCode() { return Objects.hash(itemType, id); }
    @Override public String toString() { return itemType + "/" + id; }
}
