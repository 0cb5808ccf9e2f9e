/*
 * Wraps a failure parsing one cache line; loadFromFile skips that line.
 */
package com.telrenix.contrast.runtime.agent.cache;

public class CacheParseException extends Exception {

	public CacheParseException(Exception e) {
		super(e);
	}

}
