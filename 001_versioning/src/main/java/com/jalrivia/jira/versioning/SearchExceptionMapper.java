package com.jalrivia.jira.versioning;

import com.atlassian.jira.issue.search.SearchException;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps a jira SearchException thrown by search requests to a NOT_FOUND
 * response carrying the exception message.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class SearchExceptionMapper implements ExceptionMapper<SearchException> {
    @Override
    public Response toResponse(SearchException e) {
        // Any search failure is answered as 404, not 500. The JSON body carries only the localized
        // message.
        return Response.status(Response.Status.NOT_FOUND)
                .entity(Errors.from(e.getLocalizedMessage()))
                .build();
    }
}
