/*
 * Liveness check: a GET on the "alive" path returns the fixed text ALIVE.
 */
package com.cc.rest.jersey;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("alive")
public class VitalityController {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String chechVitality() {
        return "ALIVE";
    }
}
