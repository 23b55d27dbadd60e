// Stand-in for the Atlassian UPM API: declares only the members this plug-in calls (see README, "Stand-ins").
// A value or none; the stand-in UPM makes them through standin.upm.Options.some/none.
package com.atlassian.upm.api.util;

import java.util.*;

public abstract class Option<A> implements Iterable<A> {
    private final A value;
    private final boolean defined;

    protected Option(boolean defined, A value) {
        this.defined = defined;
        this.value = defined ? Objects.requireNonNull(value, "some(null)") : null;
    }

    /** The value; NoSuchElementException for none. */
    public A get() {
        if (!defined) throw new NoSuchElementException("none.get()");
        return value;
    }

    public boolean isDefined() { return defined; }

    @Override public Iterator<A> iterator() { return defined ? Collections.singletonList(value).iterator() : Collections.<A>emptyIterator(); }
    @Override public boolean equals(Object o) { return o instanceof Option && ((Option<?>) o).defined == defined && Objects.equals(((Option<?>) o).value, value); }
    @Override public int hashCode() { return defined ? Objects.hashCode(value) : 0; }
    @Override public String toString() { return defined ? "some(" + value + ")" : "none()"; }
}
