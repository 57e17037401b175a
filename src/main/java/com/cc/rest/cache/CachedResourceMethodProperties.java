/*
 * Holds the settings of one @Cacheable resource, converting the expiry from seconds to
 * milliseconds; a negative value, such as -1 becoming -1000, makes the expiry thread skip the
 * resource.
 */
package com.cc.rest.cache;

public class CachedResourceMethodProperties {

	private final long expiresAfterMills;
	private final int maxCacheMapEntries;
	private final String idName;

	public CachedResourceMethodProperties(final int expiresAfterSeconds, final int maxCacheMapEntries, final String idName) {
		this.expiresAfterMills = (expiresAfterSeconds * 1000);
		this.maxCacheMapEntries = maxCacheMapEntries;
		this.idName = idName;
	}

	public long getExpiresAfterMills() {
		return expiresAfterMills;
	}

	public int getMaxCacheMapEntries() {
		return maxCacheMapEntries;
	}
	
	public String getIdName() {
		return idName;
	}
}
