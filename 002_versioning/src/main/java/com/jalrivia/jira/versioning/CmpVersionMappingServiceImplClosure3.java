package com.jalrivia.jira.versioning;

import com.atlassian.jira.event.project.AbstractVersionEvent;

class CmpVersionMappingServiceImplClosure3 extends AbstractVersionEvent {
	final CmpVersionMappingServiceImpl service;

	CmpVersionMappingServiceImplClosure3(CmpVersionMappingServiceImpl service,
			com.atlassian.jira.project.version.Version version) {
		super(version);
		this.service = service;
	}
}
