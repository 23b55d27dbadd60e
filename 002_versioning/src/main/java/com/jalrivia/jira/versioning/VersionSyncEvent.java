/*
 * Version event that, besides the Jira version held by AbstractVersionEvent, carries the
 * CmpVersionMappingServiceImpl given at construction.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.event.project.AbstractVersionEvent;

class VersionSyncEvent extends AbstractVersionEvent {
	final CmpVersionMappingServiceImpl service;

	VersionSyncEvent(CmpVersionMappingServiceImpl service,
			com.atlassian.jira.project.version.Version version) {
		super(version);
		this.service = service;
	}
}
