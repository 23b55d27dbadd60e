// Stand-in for the Structure (ALM Works) API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.almworks.jira.structure.api.generator.util;

import java.util.*;

public abstract class AbstractGenerator implements com.almworks.jira.structure.api.generator.StructureGenerator {
    public static abstract class Grouper extends com.almworks.jira.structure.api.generator.util.AbstractGenerator implements com.almworks.jira.structure.api.generator.StructureGenerator.Grouper {
        public Grouper() { }
    }
}
