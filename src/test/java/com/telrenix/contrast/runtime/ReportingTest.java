/*
 * Runs the example application once under the agent, with a generated user config that always
 * writes local results, a listener port file in a temporary settings directory, and two stubs: the
 * reporting server and the local listener. start waits until the server has seen appcreate,
 * appinfo and activity, so every test begins with the application known. The tests read the stubs'
 * recorded calls through calls, withBody and awaitCalls. Tests that change the server's preflight
 * answers reset them in finally. Name order matters because the last test marks the application
 * unwanted on the shared server.
 */
package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.teamserver.TeamServerStub;
import stubs.teamserver.TeamServerStub.Call;
import stubs.teamserver.TeamServerStub.Finding;

/**
 * Reporting: the example application under the agent with a user's config file given as the agent argument
 * (local results always written), a local listener announced in the settings directory, and the reporting server's
 * stand-in. One run serves every case; the last test (by name) makes the server refuse the application, so the
 * order is fixed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportingTest {

	/**
	 * The name the agent reports for the example application in the Application-Name header.
	 */
	static final String APP = "contrast-example";

	static ExampleRun run;
	static TeamServerStub server, listener;
	static File results;

	/** A user's config: the packaged one's settings plus the given elements. */
	static File config(String... elements) throws IOException {
		// Builds the text directly: fixed server, credentials, global key and log settings, then
		// each extra element on its own tabbed line, then four plugin classes under the plugins
		// package. Elements are inserted as given, so the caller passes ready XML; config("<jmx
		// enabled=\"true\"/>") puts that line just after <log>.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<contrast>\n")
				.append("\t<teamserver>http://localhost:8181/Contrast/s/</teamserver>\n")
				.append("\t<credentials><id>agent@example.org</id><key>SERVICE-KEY</key></credentials>\n")
				.append("\t<global-key>API-KEY</global-key>\n\t<log level=\"info\" console=\"true\"></log>\n");
		for (String element : elements) {
			xml.append('\t').append(element).append('\n');
		}
		xml.append("\t<plugins>\n");
		for (String plugin : new String[] { "security.SecurityPlugin", "frameworks.FrameworkSupportPlugin",
				"appupdater.ApplicationUpdatePlugin", "architecture.ArchitecturePlugin" }) {
			xml.append("\t\t<plugin>com.telrenix.contrast.runtime.agent.plugins.").append(plugin).append("</plugin>\n");
		}
		File file = File.createTempFile("user", ".config");
		Files.write(file.toPath(), xml.append("\t</plugins>\n</contrast>\n").toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@BeforeClass
	public static void start() throws Exception {
		listener = new TeamServerStub(0).start();
		File settings = Files.createTempDirectory("settings").toFile();
		new File(settings, "transit").mkdirs();
		// The listener's port is written as one number and a newline to transit/.listener in the
		// settings directory that -Dcontrast.dir names below.
		Files.write(new File(settings, "transit/.listener").toPath(), (listener.getPort() + "\n").getBytes());
		// A path inside a fresh temporary directory that does not exist yet;
		// localResultsAreWrittenAsFiles lists it later.
		results = new File(Files.createTempDirectory("results").toFile(), "results");
		server = new TeamServerStub(0).start();
		// the later -Dcontrast.dir wins over the one Jvm sets
		run = new ExampleRun(config("<localresults mode=\"always\">" + results + "</localresults>").getPath(),
				server, "-Dcontrast.dir=" + settings);
		// the application is created, profiled and active on the server before the cases begin
		awaitCalls(server, null, "appcreate", "appinfo", "activity");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The server stub is not stopped here: it was handed to ExampleRun, whose stop ends it.
		run.stop();
		listener.stop();
	}

	/** The calls to the endpoint (last path segment) received so far. */
	static List<Call> calls(TeamServerStub stub, String endpoint) {
		List<Call> found = new ArrayList<Call>();
		for (Call c : stub.calls()) {
			// Trailing slashes are stripped before matching, so ".../appcreate/" and
			// ".../appcreate" both match "appcreate", while ".../noappcreate" does not because of
			// the leading '/'.
			if (c.path.replaceAll("/+$", "").endsWith("/" + endpoint)) {
				found.add(c);
			}
		}
		return found;
	}

	/** Waits (up to 30 s) until the stub has a call to each endpoint whose body contains the text (null: any). */
	static void awaitCalls(TeamServerStub stub, String text, String... endpoints) throws Exception {
		// One 30 s deadline covers all endpoints together, not 30 s each; endpoints are waited for
		// in the given order.
		long end = System.currentTimeMillis() + 30000;
		for (String endpoint : endpoints) {
			while (withBody(calls(stub, endpoint), text).isEmpty()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("no " + endpoint + " call with " + text + "; received " + stub.state());
				}
				Thread.sleep(250);
			}
		}
	}

	static List<Call> withBody(List<Call> calls, String text) {
		List<Call> found = new ArrayList<Call>();
		for (Call c : calls) {
			// A null text keeps every call.
			if (text == null || c.body.contains(text)) {
				found.add(c);
			}
		}
		return found;
	}

	@Test
	public void findingsAndApplicationUpdatesReachTheServerAfterPreflight() throws Exception {
		run.get("/example/sql?name=alice");
		Finding f = run.awaitFinding("sql-injection", "/example/sql");
		// The first appcreate of the run, which start already awaited.
		Call create = calls(server, "appcreate").get(0);
		assertEquals(200, create.status);
		assertEquals(APP, create.headers.get("Application-Name"));
		assertEquals("/example", create.headers.get("Application-Path"));
		assertEquals("Java", create.headers.get("Application-Language"));
		assertEquals("API-KEY", create.headers.get("API-Key"));
		// the server's key and the type of server the agent runs in come with every call
		assertEquals(Base64.getEncoder().encodeToString("agent@example.org:SERVICE-KEY".getBytes()),
				create.headers.get("Authorization"));
		assertEquals("unknown", create.headers.get("Server-Type"));
		// the finding was approved by key in a preflight before it was sent
		String data = "data=\"sql-injection," + f.hash + "\"";
		List<Call> preflights = withBody(calls(server, "preflight"), data);
		assertEquals(1, preflights.size());
		assertTrue(preflights.get(0).body, preflights.get(0).body.contains("code=\"TRACE\""));
		assertTrue(f.xml, f.xml.startsWith("<?xml") && f.xml.contains("ruleId=\"sql-injection\""));
		assertTrue(withBody(calls(server, "preflight"), "code=\"APPUPDATE\"").size() > 0);
		assertTrue(withBody(calls(server, "appinfo"), "<update>").size() > 0);
		assertTrue(withBody(calls(server, "activity"), "<activity>").size() > 0);
	}

	@Test
	public void largeReportsArriveGzipped() throws Exception {
		for (Call c : calls(server, "appinfo")) {
			// Takes the first appinfo that arrived gzipped; the stub has unpacked it, so the body
			// is compared as plain text.
			if ("gzip".equals(c.headers.get("X-Contrast-Encoding"))) {
				// over 3000 bytes, and readable once the stand-in has unpacked it
				assertTrue(c.body.length() > 3000);
				assertTrue(c.body, c.body.startsWith("<?xml") && c.body.endsWith("</update>"));
				return;
			}
		}
		throw new AssertionError("no gzipped appinfo in " + server.state());
	}

	@Test
	public void aReportSeenWithinTheDupeDelayIsNotSentAgain() throws Exception {
		// A second request to the same URI gives the same hash, which the agent logs as already
		// reported instead of sending it again.
		run.get("/example/cmd?cmd=one");
		Finding f = run.awaitFinding("cmd-injection", "/example/cmd");
		run.get("/example/cmd?cmd=two");
		run.app.await("Trace " + f.hash + " already reported to server", 30);
		Thread.sleep(6000); // a reporting pass
		// One preflight for that hash and a count of 1 on the stub's finding show the repeat was
		// not sent.
		assertEquals(1, withBody(calls(server, "preflight"), "cmd-injection," + f.hash).size());
		assertEquals(1, run.finding("cmd-injection", "/example/cmd").count);
	}

	@Test
	public void aClientErrorToThePreflightSendsNoneOfTheBatch() throws Exception {
		// The preflight status is changed on the shared server and set back to 200 in finally, so
		// later tests get normal answers even if this one fails.
		server.setPreflightStatus(403);
		try {
			run.get("/example/file?name=..%2F..%2Fetc%2Fpasswd");
			awaitCalls(server, "path-traversal", "preflight");
			// Two more seconds for any traces call the agent might still make after the refused
			// preflight.
			Thread.sleep(2000);
		} finally {
			server.setPreflightStatus(200);
		}
		// The first preflight that carried the finding, the one answered 403.
		assertEquals(403, withBody(calls(server, "preflight"), "path-traversal").get(0).status);
		assertTrue(withBody(calls(server, "traces"), "path-traversal").isEmpty());
	}

	@Test
	public void aServerErrorToThePreflightSendsTheWholeBatch() throws Exception {
		// Every preflight is answered 500, yet the finding must still arrive, so a server error
		// lets the batch through without approval.
		server.setPreflightStatus(500);
		try {
			run.get("/example/xss?name=%3Cscript%3E");
			assertNotNull(run.awaitFinding("reflected-xss", "/example/xss"));
		} finally {
			server.setPreflightStatus(200);
		}
		// no key approved it: every preflight that carried it was answered 500
		for (Call c : withBody(calls(server, "preflight"), "reflected-xss")) {
			assertEquals(c.body, 500, c.status);
		}
	}

	@Test
	public void theLocalListenerGetsTheHelloAndEveryReport() throws Exception {
		// The listener gets the startup hello too, not only the reports.
		awaitCalls(listener, null, "startup", "appcreate", "appinfo", "activity");
		awaitCalls(listener, "<finding", "traces");
		// The very first call the listener received must be the hello.
		Call hello = listener.calls().get(0);
		assertEquals("PUT /Contrast/s/startup", hello.method + " " + hello.path);
		assertEquals("unknown", hello.headers.get("Server-Type"));
		Call finding = withBody(calls(listener, "traces"), "<finding").get(0);
		assertEquals("/example", finding.headers.get("Application-Path"));
		// Unlike large appinfo reports to the server, this traces call carries no
		// X-Contrast-Encoding header.
		assertNull(finding.headers.get("X-Contrast-Encoding"));
		assertTrue(withBody(calls(listener, "appinfo"), "<update>").size() > 0);
	}

	@Test
	public void localResultsAreWrittenAsFiles() throws Exception {
		run.get("/example/sql?name=alice");
		run.awaitFinding("sql-injection", "/example/sql");
		Thread.sleep(1000); // written after each send
		String findings = "", updates = "";
		// Files named contrast-<digits>.xml hold findings and appinfo-<digits>.xml hold updates;
		// other files are ignored, and all matches are concatenated, so any one holding the text
		// passes.
		for (File f : results.listFiles()) {
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			if (f.getName().matches("contrast-\\d+\\.xml")) {
				findings += text;
			} else if (f.getName().matches("appinfo-\\d+\\.xml")) {
				updates += text;
			}
		}
		assertTrue(findings, findings.contains("ruleId=\"sql-injection\""));
		assertTrue(updates, updates.contains("<update>"));
	}

	/** The 200 answer's customizations are kept, so the server's 204 ("nothing new") finds them on the next start. */
	@Test
	public void customizationsAreKeptForTheServersNoContentAnswer() throws Exception {
		// A separate stub and a fresh home: HelloApp runs twice under the agent with the same
		// home, independent of the shared run.
		TeamServerStub ts = new TeamServerStub(0).start();
		try {
			String rules = "{\"disabledRules\":[\"cmd-injection\"],\"sanitizers\":[],\"validators\":[]}";
			ts.setCustomizations(rules);
			File home = Files.createTempDirectory("home").toFile();
			String[] args = { "-Dcontrast.teamserver.url=" + ts.getBaseUrl(), "-Dcontrast.policy=" + ExampleRun.POLICY,
					"-javaagent:" + Jvm.AGENT_JAR, "-cp", "target/test-classes", HelloApp.class.getName() };
			// First start: the stub answers the hello with 200 and the customizations, which the
			// agent writes byte for byte to lp_cache.xml under the home's .contrast directory.
			Jvm.run(home, 60, args);
			assertEquals(rules, new String(Files.readAllBytes(new File(home, ".contrast/lp_cache.xml").toPath()),
					StandardCharsets.UTF_8));
			// Second start with the same home; the hello must still succeed and the application
			// must still print its line.
			String out = Jvm.run(home, 60, args);
			List<Call> hellos = calls(ts, "startup");
			assertEquals(2, hellos.size());
			assertEquals(200, hellos.get(0).status);
			assertEquals(204, hellos.get(1).status);
			assertTrue(out, out.contains("Using the cached helper blob locally"));
			assertTrue(out, out.contains("Applying rule customizations"));
			assertFalse(out, out.contains("Couldn't send hello message"));
			assertTrue(out, out.contains("hello from the application"));
		} finally {
			ts.stop();
		}
	}

	/**
	 * The server refuses the application (archived): the preflight asks to re-create it ("key*"), the report waits,
	 * and the re-creation is answered 409; the report is then dropped, and nothing more is reported for it.
	 */
	@Test
	public void zAnApplicationTheServerRefusesIsNoLongerReported() throws Exception {
		// From here on the shared server refuses every report for the app, which is why this test
		// must sort last.
		server.markUnwanted(APP);
		run.get("/example/xss-safe?name=x");
		long end = System.currentTimeMillis() + 30000;
		// Polls the latest appcreate's status until it is 409, for up to 30 s; start guaranteed at
		// least one appcreate, so get(size - 1) always has an element.
		while (calls(server, "appcreate").get(calls(server, "appcreate").size() - 1).status != 409) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no 409 to appcreate; received " + server.state());
			}
			Thread.sleep(250);
		}
		// a preflight asked for the application again, and the report it carried was not sent
		assertTrue(server.state().matches("(?s).*\"answer\": \"[0-9,]*[0-9]\\*.*"));
		assertNull(run.finding("cache-controls-missing", "/example/xss-safe"));
		// Calls are counted now so that only those made after the 409 are checked.
		int before = server.calls().size();
		run.get("/example/xss?name=%3Cb%3E");
		run.get("/example/safe?again");
		Thread.sleep(12000); // two reporting and activity passes
		for (Call c : server.calls().subList(before, server.calls().size())) {
			// Any call to traces, appinfo, activity or appcreate after that point fails, with or
			// without a trailing slash; other endpoints such as preflight are allowed.
			assertFalse(c.method + " " + c.path + " after the 409", c.path.matches(".*/(traces|appinfo|activity|appcreate)/?"));
		}
	}
}
