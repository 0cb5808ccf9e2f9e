package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.util.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.lang.management.RuntimeMXBean;

public class JBoss5Target extends ServerTarget {

	@Override
	public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
		// Always false, so ServerDetector never picks this target at runtime. Only isInstalledIn
		// and install are useful.
		return false;
	}

	@Override
	public String getId() {
		return "jboss5";
	}

	@Override
	public String getDisplayName() {
		return "JBoss 5.x";
	}

	@Override
	public boolean isInstalledIn(File applicationDirectory) {

		// jar-versions.xml string for version check:
		// <jar name="jboss-system.jar" specVersion="5.

		// Conf for installed application check
		File jarVer = new File(applicationDirectory, "jar-versions.xml");
		// Both jar-versions.xml at the root and bin/run.jar must exist.
		if (!jarVer.exists()) {
			return false;
		}

		// jar for installed application check
		File runJar = new File(applicationDirectory, "bin"
				+ File.separatorChar + "run.jar");
		if (!runJar.exists()) {
			return false;
		}

		try {
			byte[] jarBytes = FileUtils.readFileToByteArray(jarVer);
			String jarString = new String(jarBytes);
			// The prefix "5." accepts any 5.x spec version. The file is decoded with the default
			// charset, and a read failure is logged and treated as not installed.
			return jarString.contains("<jar name=\"jboss-system.jar\" specVersion=\"5.");
		} catch (IOException e) {
			log.error("Problem reading jar-versions.xml in JBoss directory.", e);
		}

		return false;
	}

	/**
	 * Install to run.conf|run.conf.bat
	 */
	@Override
	public boolean install(File applicationDirectory) throws IOException {
		// Drops the last two characters of the absolute path, e.g. "/opt/jboss/." becomes
		// "/opt/jboss". A path shorter than two characters throws.
		String installDirStr = applicationDirectory.getAbsolutePath();
		String subStr = installDirStr
				.substring(0, installDirStr.length() - 2);

		// determine OS and platform so we can load the appropriate script
		String scriptExtension = "conf";
		if (OperatingSystem.isWindows()) {
			scriptExtension = "conf.bat";
		}

		File jbossScript = new File(subStr + File.separator + "bin"
				+ File.separator + "run." + scriptExtension);

		// The Windows marker must start a line, while the POSIX marker may appear anywhere. The
		// agent lines go at the end of run.conf or run.conf.bat.
		return insertAgentLines(jbossScript, "rem # $Id", "### $Id");
	}

	private static final Logger log = Logger.getLogger(JBoss5Target.class);

	private static final String JBOSS5_VERSION_TAG = "<jar name=\"jboss-system.jar\" specVersion=\"5.";
}
