// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.avatar;

import java.util.*;

public interface Avatar {
    public static enum Size {
        SMALL(24);

        private final int pixels;
        Size(int pixels) { this.pixels = pixels; }

        /** The largest size whose pixels are below the given number; the smallest size when none is. */
        public static com.atlassian.jira.avatar.Avatar.Size smallerThan(int a0) {
            Size best = null, smallest = null;
            for (Size s : values()) {
                if (smallest == null || s.pixels < smallest.pixels) smallest = s;
                if (s.pixels < a0 && (best == null || s.pixels > best.pixels)) best = s;
            }
            return best != null ? best : smallest;
        }

        @Override public String toString() { return name().toLowerCase(Locale.ROOT); }
    }
}
