/*
 * Serves requests to @Cacheable resource methods from the cache before the method runs. On the
 * first such request for a resource name it registers the annotation's settings, which the
 * response filter's addToCache later needs. On a cache hit it aborts the request with a 200
 * response holding the stored JSON, so the resource method is not invoked.
 */
package com.cc.rest.cache.filters;

import com.cc.rest.cache.Cache;
import com.cc.rest.cache.annotations.Cacheable;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class CacheContainerRequestFilter implements ContainerRequestFilter {

	@Context
	private ResourceInfo resourceInfo;
	
	@Override
	public void filter(final ContainerRequestContext requestContext) throws IOException {
		// Requests with no matched resource method or no @Cacheable annotation pass through
		// untouched.
		if ((resourceInfo == null) || (resourceInfo.getResourceMethod() == null)
				|| !resourceInfo.getResourceMethod().isAnnotationPresent(Cacheable.class)) {
			return;
		}
		
		// register method (if it's not registered already)
		if (!Cache.isMethodRegistered(RequestContextHelper.getResourceName(requestContext))) {
			// The first registration under a name is kept; later requests never replace it.
			Cache.addMethodProperties(RequestContextHelper.getResourceName(requestContext), resourceInfo.getResourceMethod().getAnnotation(Cacheable.class));
		}
		
		if (Cache.isPresent(RequestContextHelper.getResourceName(requestContext), RequestContextHelper.getRequestURI(requestContext))) {
			requestContext.abortWith(Response.ok(Cache.retreiveJsonFromCache(RequestContextHelper.getResourceName(requestContext),
					RequestContextHelper.getRequestURI(requestContext)), MediaType.APPLICATION_JSON_TYPE).build());
		}
	}
}
