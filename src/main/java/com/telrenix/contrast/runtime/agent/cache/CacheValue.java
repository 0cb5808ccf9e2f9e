/*
 * Common type of the store's map values: real records and the taken marker.
 */
package com.telrenix.contrast.runtime.agent.cache;

public interface CacheValue {
	public byte[] getData();
}
