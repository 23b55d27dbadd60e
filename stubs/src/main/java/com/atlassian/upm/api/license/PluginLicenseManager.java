// Stand-in for the Atlassian UPM API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.upm.api.license;

import java.util.*;

public interface PluginLicenseManager {
    com.atlassian.upm.api.util.Option<com.atlassian.upm.api.license.entity.PluginLicense> getLicense();
}
