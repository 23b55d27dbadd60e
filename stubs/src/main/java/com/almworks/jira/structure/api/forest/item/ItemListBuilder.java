// Stand-in for the Structure (ALM Works) API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.almworks.jira.structure.api.forest.item;

import java.util.*;

public interface ItemListBuilder {
    void nextRow(com.almworks.jira.structure.api.item.ItemIdentity a0);
}
