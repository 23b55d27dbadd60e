/*
 * Raw, untyped Comparator whose compare treats any two objects as equal.
 */
package com.jalrivia.jira.versioning;

import java.util.Comparator;

public class VersionComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return 0;
    }
}
