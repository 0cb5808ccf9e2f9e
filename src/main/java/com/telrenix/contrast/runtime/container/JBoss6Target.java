/*
 * Detects JBoss 6 at runtime from run.jar on the JVM class path, and on disk from jar-versions.xml
 * plus bin/run.jar together with a 6.1 spec-version tag. install locates bin/run.conf, or
 * run.conf.bat on Windows, and hands it to the shared insertAgentLines, which appends a -javaagent
 * line once it finds the script's $Id marker.
 */
package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.util.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.lang.management.RuntimeMXBean;

public class JBoss6Target extends ServerTarget {

	@Override
	public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
		// This is a plain substring test, so any class-path entry whose text contains run.jar
		// matches.
		return runtimeMXBean.getClassPath().contains(RUN_JAR);
	}

	@Override
	public String getId() {
		return "jboss6";
	}

	@Override
	public String getDisplayName() {
		return "JBoss 6.x";
	}

	@Override
	public boolean isInstalledIn(File applicationDirectory) {

		// jar-versions.xml string for version check:
		// <jar name="jboss-system.jar" specVersion="6.1

		// Conf for installed application check
		File jarVer = new File(applicationDirectory, "jar-versions.xml");
		if (!jarVer.exists()) {
			return false;
		}

		// jar for installed application check
		File runJar = new File(applicationDirectory, "bin"
				+ File.separatorChar + RUN_JAR);
		if (!runJar.exists()) {
			return false;
		}

		// The file is read with the platform default charset; a read failure is logged and falls
		// through to false.
		try {
			byte[] jarBytes = FileUtils.readFileToByteArray(jarVer);
			String jarString = new String(jarBytes);
			return jarString.contains(JBOSS6_VERSION_TAG);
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
		String installDirStr = applicationDirectory.getAbsolutePath();
		// Drops the last two characters of the absolute path, so /srv/jboss/. becomes /srv/jboss
		// before bin is appended.
		String subStr = installDirStr
				.substring(0, installDirStr.length() - 2);

		// determine OS and platform so we can load the appropriate script
		String scriptExtension = "conf";
		if (OperatingSystem.isWindows()) {
			scriptExtension = "conf.bat";
		}

		File jbossScript = new File(subStr + File.separator + "bin"
				+ File.separator + "run." + scriptExtension);

		return insertAgentLines(jbossScript, "rem # $Id", "### $Id");
	}

	private static final Logger log = Logger.getLogger(JBoss6Target.class);

	private static final String JBOSS6_VERSION_TAG = "<jar name=\"jboss-system.jar\" specVersion=\"6.1";
	private static final String RUN_JAR = "run.jar";
}
