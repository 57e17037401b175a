package com.cc.rest.client.enumerators;

/**
 * A path of the called REST API, appended by {@code Requester.path(IREST_PATH)}. Usually implemented by an enum of the API's paths.
 */
public interface IREST_PATH {

	/**
	 * Appended as given, e.g. "items" for ItemPath.ITEMS.
	 */
	String getPath();
}
