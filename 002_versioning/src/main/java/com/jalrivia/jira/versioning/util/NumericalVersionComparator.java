/*
 * Orders versions by the parts of their names split at '.', '-' and '_', comparing numerically
 * where both parts parse; sign 1 sorts ascending and -1 descending.
 */
package com.jalrivia.jira.versioning.util;

import com.jalrivia.jira.versioning.Version;

import java.util.Comparator;

public class NumericalVersionComparator implements Comparator<Version> {

    private final int sign;

    public NumericalVersionComparator(int sign) {
        this.sign = sign;
    }

    public int compareVersions(Version o1, Version o2) {
        if (o1.getId().equals(o2.getId())) return 0;
        String name1 = o1.getName();
        String name2 = o2.getName();
        // compare the name parts separated by '.', '-' or '_' numerically where possible
        String[] split1 = name1.split("[.\\-_]");
        String[] split2 = name2.split("[.\\-_]");
        int count = Math.min(split1.length, split2.length);
        // Example: "1.10" against "1.9" returns sign because 10 > 9. "1.2" against "1.2.1" ties on
        // the shared parts, and the longer name ranks higher after the loop.
        for(int i = 0;i<count;i++)
        {
            String s1 = split1[i];
            String s2 = split2[i];
            try
            {
                int i1 = Integer.parseInt(s1);
                int i2 = Integer.parseInt(s2);
                if(i1 > i2) return sign;
                if(i2 > i1) return -1 * sign;
            } catch (NumberFormatException ex) {
                return sign * s1.compareTo(s2);
            }
        }
        if(split1.length > split2.length) return sign;
        if(split2.length > split1.length) return -1 * sign;

        return 0;
    }

    @Override
    public int compare(Version o1, Version o2) {
        return compareVersions(o1, o2);
    }
}
