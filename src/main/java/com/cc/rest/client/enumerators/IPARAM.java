package com.cc.rest.client.enumerators;

/**
 * A query parameter of the called REST API; its name is what {@code Requester.queryParam(IPARAM, T...)} sends.
 */
public interface IPARAM {

	/**
	 * The parameter's name as it appears in the query string.
	 */
	String getStringValue();
}
