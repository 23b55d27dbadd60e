// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.util;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.bean.I18nBean;
import java.util.*;

public class JiraVelocityUtils {
    /** A copy of the parameters with Jira's defaults added: authcontext, i18n, baseurl, req. */
    public static Map<String, Object> getDefaultVelocityParams(Map<String, Object> params, JiraAuthenticationContext authenticationContext) {
        Map<String, Object> result = new HashMap<>(params);
        result.put("authcontext", authenticationContext);
        result.put("i18n", new I18nBean(authenticationContext == null ? null : authenticationContext.getLoggedInUser()));
        result.put("baseurl", System.getProperty("jira.baseurl"));
        result.put("req", standin.Host.request());
        return result;
    }
}
