package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.teamserver.TeamServerStub;
import stubs.teamserver.TeamServerStub.Call;

/**
 * Play host (examples/play): a Play 2.4 Java application from Maven Central on its Netty server, under the agent.
 * No servlet is involved: the request, its status code and the application come only from the Play hooks
 * (GlobalSettings.onRequestReceived, static controller actions, Results). -Dplay.version marks the JVM as Play.
 */
public class PlayHostTest {

	static final String APP = "play-example"; // build.sbt's name

	static TeamServerStub server;
	static Jvm app;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		server = new TeamServerStub(0).start();
		File home = Files.createTempDirectory("home").toFile();
		port = ExampleRun.freePort();
		app = new Jvm(home, "-Dcontrast.teamserver.url=" + server.getBaseUrl(), "-Dcontrast.policy=" + ExampleRun.POLICY,
				"-javaagent:" + Jvm.AGENT_JAR, "-Dplay.version=2.4.8", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", "examples/play/target/classes:examples/play/target/lib/*", "launcher.PlayLauncher",
				String.valueOf(port), "examples/play");
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				status("/");
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !app.process.isAlive()) {
					throw new AssertionError("the Play application did not start:\n" + app.output());
				}
				Thread.sleep(250);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
		server.stop();
	}

	static int status(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		return c.getResponseCode();
	}

	/**
	 * Waits for a report to that endpoint (last path segment) for the app whose body contains text, among the calls
	 * the stand-in received from the index from on.
	 */
	static Call awaitCall(TeamServerStub server, int from, String endpoint, String appName, String text)
			throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			List<Call> calls = server.calls();
			for (Call c : calls.subList(Math.min(from, calls.size()), calls.size())) {
				if (c.path.endsWith("/" + endpoint + "/") && appName.equals(c.headers.get("Application-Name"))
						&& c.body.contains(text)) {
					return c;
				}
			}
			Thread.sleep(250);
		}
		throw new AssertionError("no " + endpoint + " report for " + appName + " with " + text + "; the stand-in holds "
				+ server.state());
	}

	@Test
	public void requestIsBoundToPlayApplication() throws Exception {
		assertEquals(200, status("/"));
		Call created = awaitCall(server, 0, "appcreate", APP, "");
		assertEquals("Play", created.headers.get("Application-Language"));
		awaitCall(server, 0, "activity", APP, "<u>/</u>");
	}

	@Test
	public void statusCodeIsBound() throws Exception {
		// Only successful requests count as activity: a 404 from Results.notFound must not be recorded. The report
		// that holds the later "/" holds "/missing" too, or an earlier one does.
		int from = server.calls().size();
		assertEquals(404, status("/missing"));
		assertEquals(200, status("/"));
		awaitCall(server, from, "activity", APP, "<u>/</u>");
		List<Call> calls = server.calls();
		for (Call c : calls.subList(from, calls.size())) {
			assertFalse(c.body, c.path.endsWith("/activity/") && c.body.contains("<u>/missing</u>"));
		}
	}

	@Test
	public void actionThrowingInCalleeStillEndsItsRequest() throws Exception {
		// /fail's action dies in a method it calls. Its request must still end, or the Play threads that ran it drop
		// every later request: each of /item/i0 to /item/i9 is recorded (not numeric, so not folded into /item/{n}).
		int from = server.calls().size();
		for (int i = 0; i < 10; i++) {
			assertEquals(500, status("/fail"));
		}
		for (int i = 0; i < 10; i++) {
			assertEquals(200, status("/item/i" + i));
		}
		for (int i = 0; i < 10; i++) {
			awaitCall(server, from, "activity", APP, "<u>/item/i" + i + "</u>");
		}
	}

	@Test
	public void escapeTemplatesOffIsReported() throws Exception {
		assertEquals(200, status("/"));
		awaitCall(server, 0, "traces", APP, "ruleId=\"escape-templates-off\"");
	}
}
