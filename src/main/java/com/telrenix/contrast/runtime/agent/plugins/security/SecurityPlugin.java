/*
 * Defines the plugin under the prefix contrast, which wires up the security listeners. Each getter
 * returns a new lifecycle listener or class instrumenter, and getReportURL supplies the /traces/
 * path that Finding reports as its URL.
 */
package com.telrenix.contrast.runtime.agent.plugins.security;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.plugins.LifecycleListener;
import com.telrenix.contrast.runtime.agent.plugins.NewClassEventListener;

@DontObfuscate
public class SecurityPlugin extends ContrastPlugin {
	private static final String REPORT_PATH = "/traces/";
	private static final String PLUGIN_NAME = "contrast";

	@Override
	public String getPrefix() {
		return PLUGIN_NAME;
	}

	@Override
	public LifecycleListener getLifecycleEventListener() {
		return new SecurityLifecycleListener();
	}

	@Override
	public NewClassEventListener getNewClassEventListener() {
		return new SecurityClassInstrumenter();
	}

	@Override
	public String getReportURL() {
		return REPORT_PATH;
	}
}
