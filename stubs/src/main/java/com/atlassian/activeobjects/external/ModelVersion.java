// Stand-in for the Atlassian ActiveObjects API: declares only the members this plug-in calls (see README, "Stand-ins").
// Model versions compare by their number (as the real ModelVersion does), so the host can run upgrade tasks in order.
package com.atlassian.activeobjects.external;

import java.util.*;

public class ModelVersion implements Comparable<ModelVersion> {
    private final int version;

    private ModelVersion(int version) { this.version = version; }

    public static com.atlassian.activeobjects.external.ModelVersion valueOf(String a0) {
        if (a0 == null || a0.trim().isEmpty()) return new ModelVersion(0);
        try {
            return new ModelVersion(Integer.parseInt(a0.trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a model version: " + a0, e);
        }
    }

    @Override public int compareTo(ModelVersion other) { return Integer.compare(version, other.version); }
    @Override public boolean equals(Object o) { return o instanceof ModelVersion && ((ModelVersion) o).version == version; }
    @Override public int hashCode() { return version; }
    @Override public String toString() { return String.valueOf(version); }
}
