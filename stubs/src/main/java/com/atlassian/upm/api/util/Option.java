// Stand-in for the Atlassian UPM API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.upm.api.util;

import java.util.*;

public abstract class Option<A> implements Iterable<A> {
    public A get() { return null; }
    public boolean isDefined() { return false; }
}
