package com.telrenix.contrast.runtime.container;

import java.io.File;
import java.lang.management.RuntimeMXBean;

/**
 * Both detection methods always return false, so ServerDetector never selects this target.
 * install always reports failure.
 */
public class WinstoneTarget extends ServerTarget {

	@Override
	public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
		// TODO Not yet implemented
		return false;
	}

	@Override
	public String getId() {
		return "winstone";
	}

	@Override
	public String getDisplayName() {
		return "Winstone";
	}

	@Override
	public boolean isInstalledIn(File applicationDirectory) {
		// TODO Not yet implemented
		return false;
	}

	@Override
	public boolean install(File applicationDirectory) {
		System.out.println("[!] No installer for Winstone yet.");
		return false;
	}
	
}
