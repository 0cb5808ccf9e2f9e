/*
 * Launches the example web application in a child JVM under the agent, reporting to a
 * TeamServerStub in this process, and blocks until it answers HTTP. The public constructors fill
 * in defaults and all lead to the private one. It builds the command line in a fixed order: agent
 * properties and -javaagent, then the caller's arguments, then classpath, main class, port and web
 * root. get sends requests to the running application; finding and awaitFinding read back what the
 * stub received; stop ends the child and then the stub.
 */
package com.telrenix.contrast.runtime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.teamserver.TeamServerStub;
import stubs.teamserver.TeamServerStub.Finding;

/**
 * Test helper: the example application (examples/) under -javaagent:contrast.jar with the plain policy, reporting
 * to a TeamServerStub in this JVM, as the README starts it.
 */
public class ExampleRun {

	/**
	 * Relative to the repository root, like every path these helpers pass to the child.
	 */
	public static final String POLICY = "src/main/resources/contrast-policy.xml";

	public final TeamServerStub server;
	public final File home;
	public final int port;
	public final Jvm app;

	/** Starts the stand-in and the application; extra JVM arguments come before the main class. */
	public ExampleRun(String... jvmArgs) throws Exception {
		this(new TeamServerStub(0).start(), "examples/target/webapp", jvmArgs);
	}

	/** Starts the application on that web root (context /example), reporting to a stand-in the caller started. */
	public ExampleRun(TeamServerStub server, String webroot, String... jvmArgs) throws Exception {
		this(server, webroot, null, jvmArgs);
	}

	/** The same with an agent argument, as in -javaagent:contrast.jar=<config>[,<dumpfile>]. */
	public ExampleRun(String agentArgument, TeamServerStub server, String... jvmArgs) throws Exception {
		this(server, "examples/target/webapp", agentArgument, jvmArgs);
	}

	private ExampleRun(TeamServerStub server, String webroot, String agentArgument, String[] jvmArgs) throws Exception {
		this.server = server;
		// A fresh temporary home for each run, which Jvm makes the child's HOME and settings
		// directory, so no settings or caches carry over between runs.
		home = Files.createTempDirectory("home").toFile();
		port = freePort();
		// The defaults come before the caller's arguments, so a repeated -D among jvmArgs is the
		// one the JVM keeps; ReportingTest relies on this for -Dcontrast.dir.
		List<String> args = new ArrayList<String>(Arrays.asList("-Dcontrast.teamserver.url=" + server.getBaseUrl(),
				"-Dcontrast.policy=" + POLICY,
				"-javaagent:" + Jvm.AGENT_JAR + (agentArgument == null ? "" : "=" + agentArgument)));
		args.addAll(Arrays.asList(jvmArgs));
		// JVM options must come before the main class; everything after it, the port and web root,
		// goes to ExampleApp.main.
		args.addAll(Arrays.asList("-cp", "examples/target/classes:examples/target/lib/*", "example.ExampleApp",
				String.valueOf(port), webroot));
		app = new Jvm(home, args.toArray(new String[0]));
		// Polls /example/safe every 250 ms for up to 2 minutes; a refused connection during
		// startup throws and is retried, while a child that has died fails at once with its
		// output.
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				get("/example/safe");
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !app.process.isAlive()) {
					throw new AssertionError("the example application did not start:\n" + app.output());
				}
				Thread.sleep(250);
			}
		}
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the OS choose a free port, which is read and released so the child
		// can bind it.
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	/** GETs a path of the application (query already encoded); headers as "Name: value". Returns the body. */
	public String get(String path, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		for (String h : headers) {
			// Splits at the first ':', so "X: a:b" sends header X with value "a:b"; a header
			// without ':' makes substring throw.
			int i = h.indexOf(':');
			c.setRequestProperty(h.substring(0, i), h.substring(i + 1).trim());
		}
		// Status 400 and above reads the error stream, so the body of a 404 or 500 is returned
		// rather than an exception thrown; a null stream counts as an empty body.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The finding of that rule whose request uri ends with uriEnd (null: any), as the stand-in received it. */
	public Finding finding(String ruleId, String uriEnd) {
		for (Finding f : server.findings()) {
			// Returns the first match in the stub's order; with uriEnd null the rule alone
			// decides, and a finding without a uri matches only then.
			if (f.ruleId.equals(ruleId) && (uriEnd == null || f.uri != null && f.uri.endsWith(uriEnd))) {
				return f;
			}
		}
		return null;
	}

	/** Waits (the agent reports every few seconds) for that finding; fails with what arrived instead. */
	public Finding awaitFinding(String ruleId, String uriEnd) throws Exception {
		// Polls every 250 ms for up to 60 s; the failure message includes the stub's whole state.
		long end = System.currentTimeMillis() + 60000;
		Finding f;
		while ((f = finding(ruleId, uriEnd)) == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + ruleId + " finding for " + uriEnd + "; the stand-in holds "
						+ server.state());
			}
			Thread.sleep(250);
		}
		return f;
	}

	public void stop() throws Exception {
		app.stop();
		server.stop();
	}
}
