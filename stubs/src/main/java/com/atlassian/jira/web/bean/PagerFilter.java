// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.web.bean;

public class PagerFilter {
    private final int start;
    private final int max;

    /** A page: the index of its first issue and its size. */
    public PagerFilter(int start, int max) { this.start = Math.max(0, start); this.max = Math.max(0, max); }
    public static com.atlassian.jira.web.bean.PagerFilter getUnlimitedFilter() { return new PagerFilter(0, Integer.MAX_VALUE); }
    public int getStart() { return start; }
    public int getMax() { return max; }
}
