package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.teamserver.TeamServerStub.Finding;

/**
 * The agent's main job: request data followed from its source through propagators to a dangerous call, reported to
 * the reporting server. One run of the example application serves every case.
 */
public class DataFlowTest {

	static ExampleRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new ExampleRun();
	}

	@AfterClass
	public static void stop() throws Exception {
		run.stop();
	}

	static Finding attack(String path, String ruleId, String trigger) throws Exception {
		run.get(path);
		Finding f = run.awaitFinding(ruleId, path.substring(0, path.indexOf('?')));
		assertTrue(f.xml, f.xml.contains("getParameter(java.lang.String)</signature>"));
		assertTrue(f.xml, f.xml.contains(trigger));
		return f;
	}

	@Test
	public void sqlInjection() throws Exception {
		attack("/example/sql?name=x%27%20OR%20%271%27%3D%271", "sql-injection", ".executeQuery(java.lang.String)");
	}

	@Test
	public void reflectedXss() throws Exception {
		attack("/example/xss?name=%3Cscript%3E", "reflected-xss", ".print(java.lang.String)");
	}

	@Test
	public void commandInjection() throws Exception {
		attack("/example/cmd?cmd=hello", "cmd-injection", "java.lang.Runtime.exec(java.lang.String)");
	}

	@Test
	public void pathTraversal() throws Exception {
		attack("/example/file?name=..%2F..%2Fetc%2Fpasswd", "path-traversal", "java.io.File.&lt;init&gt;(java.lang.String)");
	}

	@Test
	public void encodedInputIsNotReported() throws Exception {
		String page = run.get("/example/xss-safe?name=%3Cscript%3E");
		assertTrue(page, page.contains("&lt;script&gt;"));
		// the response's own findings arrive in the same report as a data-flow one would
		assertNotNull(run.awaitFinding("cache-controls-missing", "/example/xss-safe"));
		assertNull(run.finding("reflected-xss", "/example/xss-safe"));
	}
}
