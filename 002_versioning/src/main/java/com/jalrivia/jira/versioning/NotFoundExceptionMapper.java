/*
 * Turns a NotFoundException raised during a REST call into a 404 response. Its body is an Errors
 * object that holds the exception's localized message under the key "message".
 */
package com.jalrivia.jira.versioning;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class NotFoundExceptionMapper implements ExceptionMapper<NotFoundException> {


    public Response buildResponse(NotFoundException exception) {
        return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(exception.getLocalizedMessage())).build();
    }

    @Override
    public Response toResponse(NotFoundException exception) {
        return buildResponse(exception);
    }
}
