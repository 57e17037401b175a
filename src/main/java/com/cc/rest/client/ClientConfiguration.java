/*
 * Holds one named client setup, the built JAX-RS Client and its target endpoint; the accessors are
 * package-private, so Configurator fills it.
 */
package com.cc.rest.client;

import javax.ws.rs.client.Client;

public class ClientConfiguration {

	private Client configuredClient;
	private String targetEndpoint;
	
	Client getConfiguredClient() {
		return configuredClient;
	}

	void setConfiguredClient(Client client) {
		this.configuredClient = client;
	}

	String getTargetEndpoint() {
		return targetEndpoint;
	}

	void setTargetEndpoint(String targetEndpoint) {
		this.targetEndpoint = targetEndpoint;
	}

}
