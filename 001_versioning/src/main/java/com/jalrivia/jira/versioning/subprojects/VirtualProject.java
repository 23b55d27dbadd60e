/*
 * Active Objects entity for a virtual project, with a stored name besides its ID.
 */
package com.jalrivia.jira.versioning.subprojects;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table( value = "VirtualProject" )
public interface VirtualProject extends Entity {
	String getName();
	void setName( String name );
}
