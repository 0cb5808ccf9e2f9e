package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.teamserver.TeamServerStub.Finding;

/**
 * The policy's rule providers: watchers that read each request and response, and analyzers that read the
 * application's web.xml and files at its first request, report their findings to the reporting server. The example
 * application's forms.jsp lacks every protection, protected.jsp has them all.
 */
public class RuleProvidersTest {

	static ExampleRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new ExampleRun();
		run.get("/example/forms.jsp");
	}

	@AfterClass
	public static void stop() throws Exception {
		run.stop();
	}

	@Test
	public void autocompleteMissing() throws Exception {
		Finding f = run.awaitFinding("autocomplete-missing", "/example/forms.jsp");
		assertTrue(f.xml, f.xml.contains("&lt;form method=&quot;post&quot;&gt;"));
	}

	@Test
	public void parameterPollution() throws Exception {
		run.awaitFinding("parameter-pollution", "/example/forms.jsp");
	}

	@Test
	public void cacheControlsMissing() throws Exception {
		run.awaitFinding("cache-controls-missing", "/example/forms.jsp");
	}

	@Test
	public void clickjackingControlMissing() throws Exception {
		run.awaitFinding("clickjacking-control-missing", "/example/forms.jsp");
	}

	@Test
	public void insecureAuthProtocol() throws Exception {
		run.get("/example/safe", "Authorization: Basic dXNlcjpwYXNz");
		Finding f = run.awaitFinding("insecure-auth-protocol", "/example/safe");
		assertTrue(f.xml, f.xml.contains("<evidence>Authorization: Basic</evidence>"));
	}

	@Test
	public void sessionRewriting() throws Exception {
		run.get("/example/safe;jsessionid=0123456789ABCDEF");
		run.awaitFinding("session-rewriting", "/example/safe;jsessionid=0123456789ABCDEF");
	}

	@Test
	public void sessionTimeout() throws Exception {
		Finding f = run.awaitFinding("session-timeout", null);
		assertTrue(f.xml, f.xml.contains("60"));
	}

	@Test
	public void verbTampering() throws Exception {
		Finding f = run.awaitFinding("verb-tampering", null);
		assertTrue(f.xml, f.xml.contains("http-method"));
	}

	@Test
	public void insecureJspAccess() throws Exception {
		Finding f = run.awaitFinding("insecure-jsp-access", null);
		assertTrue(f.xml, f.xml.contains("/forms.jsp") && f.xml.contains("/protected.jsp"));
	}

	@Test
	public void protectedOrStaticPagesAreNotReported() throws Exception {
		run.get("/example/protected.jsp");
		// a request that accepts only an image is a static one, whatever the page (Tomcat lower-cases header names)
		run.get("/example/", "Accept: image/png");
		// a later page's findings come in the same or a later report
		run.get("/example/index.jsp");
		run.awaitFinding("clickjacking-control-missing", "/example/index.jsp");
		for (String rule : new String[] { "autocomplete-missing", "parameter-pollution", "cache-controls-missing",
				"clickjacking-control-missing" }) {
			assertNull(rule, run.finding(rule, "/example/protected.jsp"));
			assertNull(rule, run.finding(rule, "/example/"));
		}
	}
}
