/*
 * Keeps serialized JSON responses in memory, per resource name and request URI, for methods marked
 * @Cacheable. A resource's settings must be registered through addMethodProperties before
 * addToCache is called for it, because addToCache reads the entry limit and id field name from
 * them. Each resource gets its own access-ordered LinkedHashMap capped at its entry limit. The
 * first addToCache starts a background thread that about once a second drops entries older than
 * the resource's expiry. The static synchronized methods and that thread lock the same Cache.class
 * monitor.
 */
package com.cc.rest.cache;

import com.cc.rest.cache.annotations.Cacheable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {

	/**
	 * Settings per resource name, keyed the same way as cacheMap; in the code here it is read and
	 * written only while holding the Cache.class lock.
	 */
	private static Map<String, CachedResourceMethodProperties> cachedMethodProperties;
	private static Map<String, LinkedHashMap<String, RequestCache>> cacheMap = new ConcurrentHashMap<String, LinkedHashMap<String, RequestCache>>();
	/**
	 * Read and set only inside the synchronized addToCache, so one expiry thread is started.
	 */
	private static boolean threadStarted = false;
	
	static {
		cachedMethodProperties = new HashMap<String, CachedResourceMethodProperties>();
	}
	
	
	public static synchronized void addToCache(String resourceName, String requestUri, String responseJSON) {
		
		if (!threadStarted) {
			CheckExpirationThread checkExpirationThread = new CheckExpirationThread();
			checkExpirationThread.start();
			threadStarted = true;
		}
		
		// The LRU map is created on the first add for a resource; putting it back into cacheMap
		// again later leaves an existing map unchanged.
		LinkedHashMap<String, RequestCache> linkedHashMap = cacheMap.get(resourceName);
		CachedResourceMethodProperties properties = cachedMethodProperties.get(resourceName);
		if (linkedHashMap == null) {
			// create a new LRU map for this resource
			linkedHashMap = createLRUMap(properties.getMaxCacheMapEntries());
		}
		// Putting past the limit evicts the least recently accessed URI; re-adding an existing URI
		// replaces its entry and resets its creation time.
		linkedHashMap.put(requestUri, new RequestCache(properties.getIdName(), responseJSON, System.currentTimeMillis()));
		cacheMap.put(resourceName, linkedHashMap);
	}
	
	public static synchronized String retreiveJsonFromCache(String resourceName, String requestUri) {
		String json = null;
		// containsKey does not count as access; only the get on the inner map moves the URI to the
		// most recently used end.
		if (cacheMap.containsKey(resourceName) && cacheMap.get(resourceName).containsKey(requestUri)) {
			json = cacheMap.get(resourceName).get(requestUri).getResponseJSON();
		}
		return json;
	}
	
	public static synchronized void addMethodProperties(String methodAbsolutePath, Cacheable cacheable) {
		cachedMethodProperties.put(methodAbsolutePath, 
				new CachedResourceMethodProperties(cacheable.entryExpiresAfter(), cacheable.maxEntries(), cacheable.idName()));
	}
	
	/**
	 * Not synchronized itself, but it delegates to the synchronized lookup; a stored null JSON
	 * also counts as absent.
	 */
	public static boolean isPresent(String resourceName, String requestUri) {
		if (retreiveJsonFromCache(resourceName, requestUri) == null) {
			return false;
		}
		return true;
	}
	
	public static boolean notPresent(String resourceName, String requestUri) {
		return !isPresent(resourceName, requestUri);
	}
	
	public static synchronized boolean isMethodRegistered(String methodUri) {
		return cachedMethodProperties.containsKey(methodUri);
	}
	
	
/**
 * Capacity maxEntries*10/7 with load factor 0.7 lets the map reach its limit before a resize: for
 * 7 entries the requested capacity is 10, and 10 × 0.7 = 7. The true flag orders entries by
 * access, so the eldest entry is the least recently used.
 */
public static <K,V> LinkedHashMap<K,V> createLRUMap(final int maxEntries) {
    return new LinkedHashMap<K,V>(maxEntries*10/7, 0.7f, true) {
        private static final long serialVersionUID = -1309628871813476507L;

		@Override
        protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
            // Checked after each put: once the map holds maxEntries + 1 entries the eldest is
            // dropped, so it never exceeds maxEntries; with 0, every new entry is dropped at once.
            if(size() > maxEntries) {
                return true;
            }
            return false;
        }
    };
}
	
	/**
	 * Thread checks expiration time of cache entries.
	 */
	public static class CheckExpirationThread extends Thread {
		
		@Override
		public void run() {
			
			try {
				while (true) {
					// Expiry is therefore enforced with up to about one second of delay.
					Thread.sleep(999);
					// requests read and add entries meanwhile, under the same lock
					synchronized (Cache.class) {
						for (Map.Entry<String, LinkedHashMap<String, RequestCache>> methodCacheEntry : cacheMap.entrySet()) {
							String methodAbsolutePath = methodCacheEntry.getKey();
							// Looked up by the same key as cacheMap, which addToCache fills only
							// after the resource's properties were registered.
							CachedResourceMethodProperties properties = cachedMethodProperties.get(methodAbsolutePath);
							
							// -1 means there is no expiration time set (should cache entries live forever). We only have to check entries if expiration time is set (greater than -1)
							if (properties.getExpiresAfterMills() < 0) {
								continue;
							}
							
							// If there is some entry with expiration date exceeded, then remove it.
							LinkedHashMap<String, RequestCache> methodCache = methodCacheEntry.getValue();
							Iterator<Map.Entry<String, RequestCache>> it = methodCache.entrySet().iterator();
							while (it.hasNext()) {
								Map.Entry<String, RequestCache> requestCache = it.next();
								// Example: created at 10,000 ms with a 30,000 ms expiry, the entry
								// is removed by the first pass after 40,000 ms; iterating does not
								// count as access, so LRU order is kept.
								long expirationTime = requestCache.getValue().getCreationTime() + properties.getExpiresAfterMills();
								if (expirationTime < System.currentTimeMillis()) { // Remove this entry from cache.
									// Removing through the iterator avoids a
									// ConcurrentModificationException while walking the map.
									it.remove();
								}
							}
						}
					}
				}
			} catch (InterruptedException e) {
				// Interruption ends the loop and the thread; threadStarted stays true, so
				// addToCache does not start another.
				e.printStackTrace();
			}
		}
	}


	/**
	 * Returns the live map itself, and callers reading it do not take the Cache.class lock.
	 */
	public static Map<String, LinkedHashMap<String, RequestCache>> getCacheMap() {
		return cacheMap;
	}
}
