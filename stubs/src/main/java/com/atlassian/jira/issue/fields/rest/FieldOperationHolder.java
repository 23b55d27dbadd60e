// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.fields.rest;

import java.util.*;

public class FieldOperationHolder {
}
