/*
 * Detects JBoss 7 by the jboss.server.base.dir system property, the same test JBoss71Target uses.
 * It installs by patching the bin/domain and then the bin/standalone conf scripts through
 * insertAgentLines, skipping any script whose text already references contrast.jar as a
 * -javaagent.
 */
package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;
import com.telrenix.contrast.runtime.util.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.lang.management.RuntimeMXBean;
import java.util.regex.Matcher;

public class JBoss7Target extends ServerTarget {

	@Override
	public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
		// ServerDetector checks this target before JBoss71Target, and both test the same property,
		// so detection yields JBoss 7 whenever either would match.
		return hasServerBaseDir();
	}
	
	private boolean hasServerBaseDir() {
		String value = PrivilegedProperties.getSystemProperty("jboss.server.base.dir");
        return value != null;
	}
	
  @Override
    public String getId() {
        return "jboss7";
    }

    @Override
    public String getDisplayName() {
        return "JBoss 7";
    }

	@Override
	public boolean isInstalledIn(File applicationDirectory) {
		return hasServerBaseDir();
	}

	@Override
	public boolean install(File applicationDirectory) throws IOException {
		// determine OS and platform so we can load the appropriate script
		String scriptExtension = "conf";
		if (OperatingSystem.isWindows()) {
			scriptExtension = "conf.bat";
		}

		File domainScript = new File(applicationDirectory,
				"bin" + File.separator + "domain." + scriptExtension);
		
		String scriptContent;
		scriptContent = FileUtils.readFileToString(domainScript);
		Matcher m = agentPattern.matcher(scriptContent);
		if (!m.matches()) {
			// The boolean from this insert is not consulted; install continues to the standalone
			// script, and only that step's result decides the return.
			insertAgentLines(domainScript, "rem # $Id", "### $Id");
		} else {
			System.out.println("[+] Already detected Contrast installation in domain."+scriptExtension+".");
		}

		File standaloneScript = new File(applicationDirectory,
				"bin" + File.separator + "standalone." + scriptExtension);
		
		scriptContent = FileUtils.readFileToString(standaloneScript);
		m = agentPattern.matcher(scriptContent);
		if (!m.matches()) {
			return insertAgentLines(standaloneScript, "rem # $Id", "### $Id");
		} else {
			System.out.println("[+] Already detected Contrast installation in standalone."+scriptExtension+".");
		}

		// This is reached only when standalone already references the agent.
		return true;
	}
	
	private static final String MODULES_JAR = "jboss-modules.jar";
}
