/*
 * Stores one cached JSON response with its creation time and, when it can be read, the numeric
 * value of the top-level field named by idName.
 */
package com.cc.rest.cache;

import com.cc.rest.client.Requester;
import com.cc.rest.jersey.ObjectMapperProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class RequestCache {
	
	private final Long id;
	private final String responseJSON;
	private final long creationTime;
	
	public RequestCache(final String idName, final String responseJSON, final long creationTime) {
		this.responseJSON = responseJSON;
		Long foundedId = null;
		try {
			ObjectMapper objectMapper = ObjectMapperProvider.getObjectMapper(Requester.MEDIA_TYPE.JSON);
			JsonNode jsonNode = objectMapper.readTree(responseJSON);
			// If the field is missing, get returns null and asLong throws; the catch then leaves
			// the id null, as it does for JSON that cannot be parsed.
			foundedId = jsonNode.get(idName).asLong();
		}
		catch (Exception e) {
			// id stays null when it cannot be read from the JSON
		}
		this.id = foundedId;
		this.creationTime = creationTime;
	}

	public String getResponseJSON() {
		return responseJSON;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public Long getId() {
		return id;
	}
}
