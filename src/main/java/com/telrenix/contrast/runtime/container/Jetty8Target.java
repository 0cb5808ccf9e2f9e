/*
 * Detects Jetty 8 only at runtime, by start.jar appearing anywhere in the JVM class path text. The
 * on-disk check always answers false, and install prints a notice and reports failure.
 */
package com.telrenix.contrast.runtime.container;

import java.io.File;
import java.lang.management.RuntimeMXBean;

public class Jetty8Target extends ServerTarget {

	@Override
	public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
		return runtimeMXBean.getClassPath().contains(START_JAR);
	}

	@Override
	public String getId() {
		return "jetty8";
	}

	@Override
	public String getDisplayName() {
		return "Jetty 8";
	}

	@Override
	public boolean isInstalledIn(File applicationDirectory) {
		// TODO Not yet implemented
		return false;
	}

	@Override
	public boolean install(File applicationDirectory) {
		System.out.println("[!] No installer for Jetty 8 yet.");
		return false;
	}
	
	private static final String START_JAR = "start.jar";
}
