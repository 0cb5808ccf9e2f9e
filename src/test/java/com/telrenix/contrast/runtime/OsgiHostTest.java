/*
 * Runs a Felix launcher with one bundle in a child JVM under the agent and checks from its output
 * that the bundle could load an agent class. Jvm.run waits up to 120 s for the launcher to exit
 * and returns everything it printed.
 */
package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stubs.teamserver.TeamServerStub;

/**
 * OSGi host (examples/osgi): Apache Felix embedded under the agent. A bundle's class loader delegates only the
 * packages in Felix's bootdelegation to the boot loader, so it sees the agent's classes only when the agent has put
 * its package into Felix's configuration (the Felix constructor hook). Without the agent the same bundle fails.
 */
public class OsgiHostTest {

	static final String CP = "examples/osgi/target/classes:examples/osgi/target/lib/*";
	static final String BUNDLE = "examples/osgi/target/contrast-example-osgi-1.0.0-bundle.jar";

	@Test
	public void bundleLoadsAgentClassThroughBootDelegation() throws Exception {
		// Started first because its URL is passed to the agent, and stopped in finally even when
		// the run times out or the assertion fails.
		TeamServerStub server = new TeamServerStub(0).start();
		try {
			File home = Files.createTempDirectory("home").toFile();
			String out = Jvm.run(home, 120, "-Dcontrast.teamserver.url=" + server.getBaseUrl(),
					"-Dcontrast.policy=" + ExampleRun.POLICY, "-javaagent:" + Jvm.AGENT_JAR, "-cp", CP,
					"osgi.FelixLauncher", BUNDLE);
			// The probe line must name EventController as loaded; a failure prints the whole
			// launcher output.
			assertTrue(out, out.contains(
					"probe: loaded com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController"));
		} finally {
			server.stop();
		}
	}
}
