/*
 * Detects JBoss 7.1 by the jboss.server.base.dir system property for both the running and
 * installed checks. It installs by patching the bin/domain and then the bin/standalone conf
 * scripts (.conf.bat on Windows) through insertAgentLines, and skips a script with a message when
 * it already references the agent.
 */
package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;
import com.telrenix.contrast.runtime.util.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.lang.management.RuntimeMXBean;
import java.util.regex.Matcher;

public class JBoss71Target extends ServerTarget {

	@Override
	public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
		return hasServerBaseDir();
	}

	private boolean hasServerBaseDir() {
		String value = PrivilegedProperties.getSystemProperty("jboss.server.base.dir");
        return value != null;
	}
	
  @Override
    public String getId() {
        return "jboss71";
    }

    @Override
    public String getDisplayName() {
        return "JBoss 7.1";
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
		// readFileToString throws if the script is missing, so the IOException aborts install
		// before anything is written.
		scriptContent = FileUtils.readFileToString(domainScript);
		// agentPattern uses DOTALL, so matches() succeeds on the whole file whenever -javaagent:
		// and contrast.jar appear anywhere in it.
		Matcher m = agentPattern.matcher(scriptContent);
		if (!m.matches()) {
			boolean success = insertAgentLines(domainScript, "rem # $Id", "### $Id");
			// A failed domain insert returns false at once and leaves the standalone script
			// untouched.
			if (!success) {
				return false;
			} 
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

		// This is reached only when standalone already referenced the agent, after domain was
		// either already patched or patched successfully.
		return true;
	}
	
	private static final String MODULES_JAR = "jboss-modules.jar";
}
