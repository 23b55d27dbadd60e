// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.web.bean;

import com.atlassian.jira.user.ApplicationUser;
import standin.I18n;

public class I18nBean implements com.atlassian.jira.util.I18nHelper {
    public I18nBean(ApplicationUser user) { }
    public String getText(String key) { return I18n.text(key); }
    public String getText(String key, String arg) { return I18n.text(key, arg); }
    public String getText(String key, String arg1, String arg2) { return I18n.text(key, arg1, arg2); }
}
