package com.cc.rest.cache.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Cacheable {
	
	/**
	 * Default idName. The cache then looks for a JSON field literally named "NONE", which usually
	 * leaves the id null.
	 */
	public static final String WITHOUT_ID = "NONE";
	
	/**
	 * Name of identifier element inside returned JSON.
	 */
	String idName() default WITHOUT_ID;
	
	/**
	 * Required. This is the LRU limit per resource method; the least recently used entry is
	 * dropped beyond it.
	 */
	int maxEntries();
	
	/**
	 * Expire entry after N seconds.
	 */
	int entryExpiresAfter() default -1;
}
