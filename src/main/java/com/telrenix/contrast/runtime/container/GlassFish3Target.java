/*
 * Recognizes GlassFish 3 only by whether the com.sun.aas.installRoot system property is set. The
 * running and installed checks both use hasInstallRoot and ignore their arguments, and install
 * prints a notice and reports failure.
 */
package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.lang.management.RuntimeMXBean;

public class GlassFish3Target extends GlassFishBase {

	@Override
	public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
	    return hasInstallRoot();
    }

  @Override
    public String getId() {
        return "glassfish3";
    }

    @Override
    public String getDisplayName() {
        return "GlassFish 3.x";
    }

	@Override
	public boolean isInstalledIn(File applicationDirectory) {
		return hasInstallRoot();
	}
	
	/**
	 * Any value, even an empty string, counts; only an unset property gives false.
	 */
	private boolean hasInstallRoot() {
		String value = PrivilegedProperties.getSystemProperty("com.sun.aas.installRoot");
        if (value != null) return true;

		return false;
	}

	@Override
	public boolean install(File applicationDirectory) {
		// TODO Not implemented yet.
		System.out.println("[!] No installer for GlassFish 3 yet.");
		return false;
	}
	
	private static final String[] GLASSFISH_DIRS = new String[] { "bin", "glassfish", "javadb", "mq", "pkg" };
}
