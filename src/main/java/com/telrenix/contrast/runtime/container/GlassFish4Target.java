/*
 * Recognizes GlassFish 4 by whether the org.glassfish.additionalOSGiBundlesToStart system property
 * is set. The running and installed checks both use hasOsgiBundles and ignore their arguments, and
 * install prints a notice and returns false.
 */
package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.lang.management.RuntimeMXBean;

public class GlassFish4Target extends GlassFishBase {

	@Override
	public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
        // ServerDetector tries this target before GlassFish3Target, so a JVM with both properties
        // set is reported as GlassFish 4.
        return hasOsgiBundles();
    }
	
	private boolean hasOsgiBundles() {
		String value = PrivilegedProperties.getSystemProperty("org.glassfish.additionalOSGiBundlesToStart");
        return value != null;
	}

  @Override
    public String getId() {
        return "glassfish4";
    }

    @Override
    public String getDisplayName() {
        return "GlassFish 4.x";
    }

	@Override
	public boolean isInstalledIn(File applicationDirectory) {
        return hasOsgiBundles();
	}

	@Override
	public boolean install(File applicationDirectory) {
		// TODO Not implemented yet.
		System.out.println("[!] No installer for GlassFish 4 yet.");
		return false;
	}
	
	private static final String[] GLASSFISH_DIRS = new String[] { "bin", "glassfish", "javadb", "mq", "pkg" };
}
