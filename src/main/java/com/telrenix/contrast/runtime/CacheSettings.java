package com.telrenix.contrast.runtime;

import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

public final class CacheSettings {

	/**
	 * The cache is on only when StringUtil.isTrue accepts the contrast.cache property; any other
	 * value leaves it off.
	 */
	public static boolean isCacheEnabled() {
		String val = PrivilegedProperties.getSystemProperty("contrast.cache");

		if (StringUtil.isTrue(val)) {
			return true; // cache enabled
		}

		return false; // disabled
	}

}
