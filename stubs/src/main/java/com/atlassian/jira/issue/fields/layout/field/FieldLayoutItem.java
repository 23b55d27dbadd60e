// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.fields.layout.field;

import java.util.*;

public interface FieldLayoutItem {
}
