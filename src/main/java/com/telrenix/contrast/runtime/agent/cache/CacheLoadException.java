/*
 * Wraps any failure while reading the cache file; CacheStore.load logs it.
 */
package com.telrenix.contrast.runtime.agent.cache;

public class CacheLoadException extends Exception {

	public CacheLoadException(Exception e) {
		super(e);
	}

}
