package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.teamserver.TeamServerStub;

/**
 * Validation the agent credits: the reporting server's customizations, sent with its answer to the startup hello
 * (a sanitizer, a validator, a disabled rule), and the policy's regex validators used in a validator-scope method
 * (java.util.regex and Jakarta ORO). Each page below reports without them; with them it reports nothing.
 */
public class CustomRulesTest {

	static ExampleRun run;

	@BeforeClass
	public static void start() throws Exception {
		TeamServerStub server = new TeamServerStub(0).start();
		server.setCustomizations("{\"sanitizers\":[{\"api\":\"example.ValidationServlet.clean(java.lang.String)*\"}],"
				+ "\"validators\":[{\"api\":\"example.ValidationServlet.isSafe(java.lang.String*)\"}],"
				+ "\"disabledRules\":[\"cmd-injection\"]}");
		run = new ExampleRun(server, "examples/target/webapp");
	}

	@AfterClass
	public static void stop() throws Exception {
		run.stop();
	}

	/** The page's own cache-controls-missing finding arrives in the same report as that rule's would. */
	static void assertNotReported(String path, String ruleId) throws Exception {
		String page = run.get(path);
		String uri = path.substring(0, path.indexOf('?'));
		assertNotNull(run.awaitFinding("cache-controls-missing", uri));
		assertNull(page, run.finding(ruleId, uri));
	}

	@Test
	public void sanitizedOutputIsNotReported() throws Exception {
		assertNotReported("/example/clean?clean=%3Cscript%3E", "reflected-xss");
	}

	@Test
	public void validatedInputIsNotReported() throws Exception {
		assertNotReported("/example/checked?checked=hello", "reflected-xss");
	}

	@Test
	public void disabledRuleIsNotReported() throws Exception {
		assertNotReported("/example/cmd?cmd=hello", "cmd-injection");
	}

	@Test
	public void javaRegexValidatedInputIsNotReported() throws Exception {
		assertNotReported("/example/alnum?alnum=hello", "reflected-xss");
	}

	@Test
	public void oroRegexValidatedInputIsNotReported() throws Exception {
		assertNotReported("/example/alnum-oro?alnum-oro=hello", "reflected-xss");
	}
}
