/*
 * Turns a SearchException thrown from a REST resource into an HTTP 404 reply whose JSON body is an
 * Errors object built from the exception's localized message. toResponse, the JAX-RS entry point,
 * delegates to toNotFoundResponse.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.issue.search.SearchException;

import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

@Provider
@Produces(APPLICATION_JSON)
public class SearchExceptionMapper implements ExceptionMapper<SearchException> {


    public Response toNotFoundResponse(SearchException e) {
        return Response.status(NOT_FOUND).entity(Errors.from(e.getLocalizedMessage())).build();
    }

    @Override
    public Response toResponse(SearchException searchException) {
        return toNotFoundResponse(searchException);
    }
}
