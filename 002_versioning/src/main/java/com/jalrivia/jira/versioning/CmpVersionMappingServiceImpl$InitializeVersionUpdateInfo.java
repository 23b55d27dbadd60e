package com.jalrivia.jira.versioning;

import com.jalrivia.jira.versioning.data.CmpVersionUpdateInfo;

interface CmpVersionMappingServiceImpl$InitializeVersionUpdateInfo {
    public void init(CmpVersionUpdateInfo updateInfo, com.atlassian.jira.project.version.Version projectVersion);
}
