// Stand-in for the Structure (ALM Works) API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.almworks.jira.structure.api.generator;

import java.util.*;

public interface StructureGenerator {
    String getSemanticLabel(Map<String, Object> a0);
    public static interface GenerationContext {
    }
    public static interface Grouper extends com.almworks.jira.structure.api.generator.StructureGenerator {
        com.almworks.jira.structure.api.generator.StructureGenerator.Grouper.GrouperFunction createGrouperFunction(Map<String, Object> a0, com.almworks.jira.structure.api.generator.StructureGenerator.GenerationContext a1);
        public static interface GrouperFunction {
            void createGroupRows(Set<com.almworks.jira.structure.api.item.ItemIdentity> a0, com.almworks.jira.structure.api.forest.item.ItemListBuilder a1);
            Set<com.almworks.jira.structure.api.item.ItemIdentity> getGroups(com.almworks.jira.structure.api.row.StructureRow a0);
            boolean isExclusiveGroup(com.almworks.jira.structure.api.item.ItemIdentity a0);
        }
    }
}
