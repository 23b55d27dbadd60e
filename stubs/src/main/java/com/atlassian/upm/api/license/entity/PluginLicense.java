// Stand-in for the Atlassian UPM API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.upm.api.license.entity;

import java.util.*;

public interface PluginLicense {
    com.atlassian.upm.api.util.Option<com.atlassian.upm.api.license.entity.LicenseError> getError();
}
