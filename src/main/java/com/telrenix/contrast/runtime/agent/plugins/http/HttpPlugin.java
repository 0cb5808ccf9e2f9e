/*
 * Plugin registered under the prefix http; it overrides only getPrefix and inherits everything
 * else from ContrastPlugin.
 */
package com.telrenix.contrast.runtime.agent.plugins.http;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;

@Deprecated
@DontObfuscate
public class HttpPlugin extends ContrastPlugin {
	private static final String PREFIX = "http";

	@Override
	public String getPrefix() {
		return PREFIX;
	}

}
