/*
 * Treats every pair as equal, so a stable sort keeps the input order.
 */
package com.jalrivia.jira.versioning;

import java.util.Comparator;

public class VersionComparator implements Comparator
{
    public int compare(Object v1, Object v2)
    {
        return 0;
    }
}
