// Stand-in for the Atlassian SAL API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.sal.api.message;

import java.util.*;

public interface I18nResolver {
    String getText(String a0);
    String getText(String a0, java.io.Serializable... a1);
}
