/*
 * Checked exception for mapping failures, carrying a message and optionally its underlying cause.
 */
package com.jalrivia.jira.versioning;

public class CmpVersionMappingException extends Exception
{
	public CmpVersionMappingException(String message)
	{
		super(message);
	}
	
	public CmpVersionMappingException(String message, Throwable cause)
	{
	    super(message, cause);
	}
}
