/*
 * Wraps any failure while appending a record to the cache file.
 */
package com.telrenix.contrast.runtime.agent.cache;

public class CacheWriteException extends Exception {
	private static final long serialVersionUID = 1L;

	public CacheWriteException(Exception e) {
		super(e);
	}
}
