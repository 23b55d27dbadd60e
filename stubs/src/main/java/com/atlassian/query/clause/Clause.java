// Stand-in for the Jira query API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.query.clause;

import java.util.*;

public interface Clause {
}
