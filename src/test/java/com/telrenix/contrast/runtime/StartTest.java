package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The jar starts both ways: as the command-line tool and as the agent inside an application. */
public class StartTest {

	@Test
	public void helpListsTheCommands() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		String out = Jvm.run(home, 60, "-jar", Jvm.AGENT_JAR, "help");
		assertTrue(out, out.contains("Usage: java -jar contrast.jar"));
		for (String command : new String[] { "install", "info", "diagnostic", "verify", "overrides" }) {
			assertTrue(out, out.contains("\t" + command + " - "));
		}
	}

	@Test
	public void agentReachesItsPolicyStepAndTheApplicationRunsOn() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		// the packaged config names a reporting server that is not there: the engine says so and lets the
		// application run on
		String out = Jvm.run(home, 120, "-Dcontrast.teamserver.url=http://127.0.0.1:9/Contrast/s/",
				"-javaagent:" + Jvm.AGENT_JAR, "-cp", "target/test-classes", HelloApp.class.getName());
		assertTrue(out, out.contains("Problem talking to Contrast site"));
		assertTrue(out, out.contains("hello from the application"));
		assertTrue(new File(home, ".contrast/status.starting").exists());
	}
}
