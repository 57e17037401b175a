/*
 * Fills the cache after @Cacheable resource methods answer successfully. It serializes the
 * response entity to a JSON string with the shared JSON ObjectMapper and stores it under the
 * resource name and request URI, relying on the request filter having registered the resource's
 * settings first.
 */
package com.cc.rest.cache.filters;

import com.cc.rest.cache.Cache;
import com.cc.rest.cache.annotations.Cacheable;
import com.cc.rest.client.Requester;
import com.cc.rest.jersey.ObjectMapperProvider;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class CacheContainerResponseFilter implements ContainerResponseFilter {

	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext)
			throws IOException {
		if ((resourceInfo == null) || (resourceInfo.getResourceMethod() == null)
				|| !resourceInfo.getResourceMethod().isAnnotationPresent(Cacheable.class)) {
			return;
		}
		// A successful answer that is not in cache yet? Then put it there.
		if (responseContext.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL && Cache.notPresent(RequestContextHelper.getResourceName(requestContext), RequestContextHelper.getRequestURI(requestContext))) {
			// Entries already cached are not rewritten, so a stored answer keeps its first
			// creation time until it expires or is evicted; any 2xx status qualifies, while
			// families such as 404 or 500 are never cached.
			Cache.addToCache(RequestContextHelper.getResourceName(requestContext), RequestContextHelper.getRequestURI(requestContext),
					ObjectMapperProvider.getObjectMapper(Requester.MEDIA_TYPE.JSON).writeValueAsString(responseContext.getEntity()));
		}
	}
}
