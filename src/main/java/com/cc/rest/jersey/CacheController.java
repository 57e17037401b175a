/*
 * Exposes the contents of Cache's static map over HTTP as JSON. It can return the whole map or the
 * entry for one resource name, or remove that entry.
 */
package com.cc.rest.jersey;

import com.cc.rest.cache.Cache;
import com.cc.rest.cache.RequestCache;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("cache")
@Produces(MediaType.APPLICATION_JSON)
public class CacheController {
 
    @GET
    @Path("list")
    public Map<String,LinkedHashMap<String, RequestCache>> listCache(){
        return Cache.getCacheMap();
    }
    
    @GET
    @Path("{resourceName}/list")
    public LinkedHashMap<String, RequestCache> listResourceCache(@PathParam("resourceName") String resourceName){
        // Yields null when the map itself is null or has no entry for the name.
        return Cache.getCacheMap()!=null ? Cache.getCacheMap().get(resourceName) : null;
    }
    
    @GET
    @Path("{resourceName}/delete")
    public String deleteResourceCache(@PathParam("resourceName") String resourceName){
        if(Cache.getCacheMap()!=null){
            Cache.getCacheMap().remove(resourceName);
        }
        // The same text comes back whether or not an entry existed or was removed.
        return "Resource cache deleted!";
    }
}
