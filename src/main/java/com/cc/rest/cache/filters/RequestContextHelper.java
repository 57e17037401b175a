package com.cc.rest.cache.filters;

import javax.ws.rs.container.ContainerRequestContext;

public class RequestContextHelper {

	/**
	 * Name of the requested resource: the first path segment below the application path (e.g. "items" for "items/7").
	 */
	public static String getResourceName(final ContainerRequestContext requestContext) {
		// Only the first segment is used, so "items/7" and "items/8" share one resource name and
		// are told apart by their URI.
		return requestContext.getUriInfo().getPathSegments().get(0).getPath();
	}

	/**
	 * Whole request URI with its query string, so each distinct request has its own cache entry.
	 */
	public static String getRequestURI(final ContainerRequestContext requestContext) {
		return requestContext.getUriInfo().getRequestUri().toString();
	}
}
