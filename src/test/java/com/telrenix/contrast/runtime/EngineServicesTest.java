/*
 * Starts the example application once for the whole class under the agent, with a config that
 * turns on JMX and request sampling and with a dump file, then drives the engine through a JMX
 * proxy. start writes the config, picks the port for the child JVM's jmxremote connector and
 * connects before any test runs; stop closes the connection and then ends the run. All tests share
 * that one process, so whatever one test leaves behind is seen by the others: events switched, an
 * overrides file, a restarted engine. records reads back the dump file that several tests inspect.
 */
package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telrenix.contrast.runtime.agent.control.EngineControl;
import com.telrenix.contrast.runtime.agent.control.EngineControlApi;

import stubs.teamserver.TeamServerStub;

/**
 * The engine's services and its control, on one run of the example application with a user's config and a dump
 * file as the agent argument (-javaagent:contrast.jar=<config>,<dumpfile>): the engine control over JMX
 * (<jmx enabled="true"/>, reached through the JVM's own jmxremote port), request sampling, the dump file and the
 * config watcher applying overrides to the running agent.
 */
public class EngineServicesTest {

	/**
	 * The application process, its dump file, the JMX connection and the proxy over it are shared
	 * by every test in the class.
	 */
	static ExampleRun run;
	static File dump;
	static JMXConnector connector;
	static EngineControlApi control;

	@BeforeClass
	public static void start() throws Exception {
		// Created empty before the run so the agent argument can name it; records reads it back
		// after each test's requests.
		dump = File.createTempFile("dump", ".txt");
		// each URI's first 3 requests in 10 minutes are analysed
		File config = ReportingTest.config("<jmx enabled=\"true\"/>", "<sampling><enabled>true</enabled>"
				+ "<baseline>3</baseline><request-frequency>0</request-frequency><window>600</window>"
				+ "<response-frequency>0</response-frequency></sampling>");
		int jmxPort = ExampleRun.freePort();
		run = new ExampleRun(config + "," + dump, new TeamServerStub(0).start(),
				"-Dcom.sun.management.jmxremote.port=" + jmxPort, "-Dcom.sun.management.jmxremote.authenticate=false",
				"-Dcom.sun.management.jmxremote.ssl=false", "-Djava.rmi.server.hostname=127.0.0.1");
		// ExampleRun's constructor returns only once the application answers HTTP, so by now the
		// child JVM is up and its connector is listening.
		connector = JMXConnectorFactory.connect(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi"));
		// Every getter and command on this proxy is a remote call to the MBean registered under
		// EngineControl.OBJECT_NAME.
		control = JMX.newMBeanProxy(connector.getMBeanServerConnection(), new ObjectName(EngineControl.OBJECT_NAME),
				EngineControlApi.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		connector.close();
		run.stop();
	}

	/** The dump file's records of that type, payloads decoded. */
	static List<String> records(String type) throws Exception {
		List<String> found = new ArrayList<String>();
		// The whole file is read on each call, so records written since the last call are seen; a
		// line holds the type, '|'-separated fields, and a Base64 payload after the last '|'.
		for (String line : Files.readAllLines(dump.toPath(), StandardCharsets.UTF_8)) {
			// Matching on the type plus '|' keeps one type from matching another it is a prefix
			// of: "DATA" never matches a "DATA_FLOW|" line.
			if (line.startsWith(type + "|")) {
				// Only the text after the last '|' is decoded, so middle fields such as
				// TRIGGER_TRIPPED in "DATA_FLOW|TRIGGER_TRIPPED|..." are dropped from the result.
				found.add(new String(Base64.getDecoder().decode(line.substring(line.lastIndexOf('|') + 1)),
						StandardCharsets.UTF_8));
			}
		}
		return found;
	}

	@Test
	public void theEngineAnswersOverJmx() throws Exception {
		assertEquals("Active", control.getStatus());
		assertTrue(Arrays.asList(control.getApplicationNames()).contains(ReportingTest.APP));
		// The JSON must carry the application's context path, /example.
		String json = control.getApplicationJson(ReportingTest.APP);
		assertTrue(json, json.contains("\"path\": \"/example\""));
		assertTrue(control.hasLoadedClass("example.ExampleServlet"));
		assertTrue(control.getTrackedCount() > 0);

		// events off: a data flow goes unseen; on again: it is reported
		control.disableEvents();
		run.get("/example/sql?name=alice");
		// An absence can't be awaited, so the test sleeps a fixed 6 s, the length of a reporting
		// pass, before checking that nothing arrived.
		Thread.sleep(6000);
		assertNull(run.finding("sql-injection", "/example/sql"));
		// Events go back on before the second request; this also leaves the shared engine working
		// for the later tests.
		control.enableEvents();
		run.get("/example/sql?name=alice");
		assertNotNull(run.awaitFinding("sql-injection", "/example/sql"));
	}

	@Test
	public void samplingDecidesWhichRequestsAreProcessed() throws Exception {
		// A difference is compared, not an absolute count, because other tests' requests are
		// processed in the same process.
		int before = control.getProcessedCount();
		for (int i = 0; i < 5; i++) {
			run.get("/example/sampled");
		}
		// With baseline 3, window 600 s and both frequencies 0, the first three of the five
		// requests to /example/sampled are processed and the 4th and 5th are not, so the count
		// rises by exactly 3. No other test requests that URI.
		assertEquals(3, control.getProcessedCount() - before);
	}

	@Test
	public void theDumpFileHoldsTheSystemProperties() throws Exception {
		// The payload joins a property's name and value with the separator string; the child's
		// java.home matches this JVM's because Jvm starts the child with this JVM's own java
		// binary.
		assertTrue(records("SYSPROPS").contains("java.home$$CONTRAST$$" + System.getProperty("java.home")));
	}

	/**
	 * log.level=debug and another teamserver in the overrides reach the running agent, which then dumps its data-flow
	 * records and sends its first finding to the new server once it has created the application there. (It runs
	 * first in JUnit's order; the restart test puts the packaged settings back.)
	 */
	@Test
	public void overridesAreAppliedToTheRunningAgent() throws Exception {
		// Checked before the overrides are written: no DATA_FLOW record has been dumped yet, so
		// any found at the end come from the debug level the overrides set.
		assertTrue(records("DATA_FLOW").isEmpty());
		// The first server must already have created the application before the agent is sent
		// elsewhere.
		ReportingTest.awaitCalls(run.server, null, "appcreate");
		TeamServerStub second = new TeamServerStub(0).start();
		try {
			// run.home/.contrast is the directory Jvm passes as -Dcontrast.dir, so the overrides
			// file lands in the agent's settings directory.
			Files.write(new File(run.home, ".contrast/overrides.properties").toPath(),
					("log.level=debug\nteamserver=" + second.getBaseUrl() + "\n").getBytes());
			Thread.sleep(31000); // the watcher's period
			run.get("/example/xss?name=%3Cscript%3E");
			// The XSS finding must reach the second stub, not the first, which shows the new
			// teamserver value took effect.
			ReportingTest.awaitCalls(second, "ruleId=\"reflected-xss\"", "traces");
		} finally {
			// Stopped in finally so a failed wait does not leave the extra stub running.
			second.stop();
		}
		// Polls the raw lines for up to 10 s, because records() strips the TRIGGER_TRIPPED field;
		// after the deadline the loop simply ends and the assertions below report what is there.
		long end = System.currentTimeMillis() + 10000;
		while (Files.readAllLines(dump.toPath()).toString().indexOf("DATA_FLOW|TRIGGER_TRIPPED|") < 0
				&& System.currentTimeMillis() < end) {
			Thread.sleep(250);
		}
		// the source that marked the parameter, and the dangerous call it reached
		String flows = records("DATA_FLOW").toString();
		// Each entry gives a method signature followed by the separator, then the tainted value or
		// the rule id, each also followed by the separator.
		assertTrue(flows, flows.contains(".getParameter(java.lang.String)$$CONTRAST$$<script>$$CONTRAST$$"));
		assertTrue(flows, flows.contains(".print(java.lang.String)$$CONTRAST$$reflected-xss$$CONTRAST$$"));
	}

	static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces, so "abab" split on "b" gives ["a","a",""], length
		// 3, count 2; Pattern.quote makes '(' and '.' in a signature match literally.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/**
	 * Stopped and restarted over JMX, the engine says hello again, weaves a class once as at its first start (one
	 * transformer, one set of plugins, one log line each) and reports as before.
	 */
	@Test
	public void aRestartedEngineReportsAsBefore() throws Exception {
		// Deleting the overrides file means the restarted engine reads the packaged settings
		// again, whatever order the tests ran in.
		new File(run.home, ".contrast/overrides.properties").delete();
		// The output up to this point is kept so that everything printed by the restart can be cut
		// off after its length below.
		String firstStart = run.app.output();
		control.stopEngine();
		assertEquals("Inactive", control.getStatus());
		control.restartEngine();
		assertEquals("Active", control.getStatus());
		// Waits up to 10 s for the restart's log line so the comparison below covers the whole
		// restart.
		run.app.await("Successfully restarted Contrast Engine", 10);
		String restart = run.app.output().substring(firstStart.length());
		assertFalse(restart, restart.contains("Unexpected error starting up"));
		// Each weaving of this method logs one line, so a second transformer or a doubled set of
		// plugins would show up as a higher count after the restart than at the first start.
		String weave = "Adding HTTP response writing to java.io.PrintWriter.print(Z)V";
		assertTrue(firstStart, count(firstStart, weave) > 0);
		assertEquals(count(firstStart, weave), count(restart, weave));
		// Two startup calls to the original server: one for the first start and one for the
		// restart.
		assertEquals(2, ReportingTest.calls(run.server, "startup").size());
		run.get("/example/cmd?cmd=x");
		// A fresh finding after the restart shows the restarted engine reports again.
		assertNotNull(run.awaitFinding("cmd-injection", "/example/cmd"));
	}
}
