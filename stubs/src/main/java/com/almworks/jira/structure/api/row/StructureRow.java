// Stand-in for the Structure (ALM Works) API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.almworks.jira.structure.api.row;

import java.util.*;

public interface StructureRow {
    <I> I getItem(Class<I> a0);
    com.almworks.jira.structure.api.item.ItemIdentity getItemId();
}
