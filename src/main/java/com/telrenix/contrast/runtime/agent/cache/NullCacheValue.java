/*
 * Marker that CacheStore.takeEntry puts back after taking an entry; carries no data.
 */
package com.telrenix.contrast.runtime.agent.cache;

import java.io.Serializable;

public class NullCacheValue implements CacheValue, Serializable {

	@Override
	public byte[] getData() {
		return null;
	}

}
