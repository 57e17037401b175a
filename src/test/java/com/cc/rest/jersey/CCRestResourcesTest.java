package com.cc.rest.jersey;

import static org.junit.Assert.assertEquals;

import javax.ws.rs.core.Application;

import org.glassfish.jersey.test.JerseyTest;
import org.junit.Test;

/**
 * The web app's jobs, served by {@link CCRestResources} over HTTP on localhost.
 */
public class CCRestResourcesTest extends JerseyTest {

    @Override
    protected Application configure() {
        return new CCRestResources();
    }

    @Test
    public void aliveAnswersAlive() {
        assertEquals("ALIVE", target("alive").request().get(String.class));
    }
}
