/*
 * Configures the Jersey application served under the "resources" path. It enables JSON, XML and
 * multipart handling, plus a date parameter converter provider.
 */
package com.cc.rest.jersey;

import com.fasterxml.jackson.jaxrs.xml.JacksonJaxbXMLProvider;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;

@ApplicationPath("resources")
public class CCRestResources extends ResourceConfig {

    /**
     * Register JAX-RS application components.
     */
    public CCRestResources() {
        register(JacksonFeature.class);
        register(JacksonJaxbXMLProvider.class);
        register(MultiPartFeature.class);
        register(DateParameterConverterProvider.class);
        // Package scanning picks up the @Path controllers and the @Provider mapper classes here,
        // so the mapper providers need no explicit registration.
        packages("com.cc.rest.jersey");
        packages("com.cc.rest.cache.filters");
        property(ServerProperties.TRACING, "OFF");
    }
}
