package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.teamserver.TeamServerStub.Finding;

/**
 * The container framework jobs on the example application (embedded Tomcat 9 with JSPs): J2EE capture of a body read
 * through getInputStream, Tomcat's recycled JSP writer losing its taint, and a task on an executor thread keeping its
 * request, all on the shipped policy.
 */
public class ContainerFrameworksTest {

	static ExampleRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new ExampleRun();
	}

	@AfterClass
	public static void stop() throws Exception {
		run.stop();
	}

	@Test
	public void bodyReadThroughInputStreamIsInTheFinding() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + run.port
				+ "/example/body?name=%3Cscript%3E").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/plain");
		OutputStream out = c.getOutputStream();
		out.write("sent-through-getInputStream".getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(200, c.getResponseCode());
		Finding f = run.awaitFinding("reflected-xss", "/example/body");
		assertTrue(f.xml, f.xml.contains("<request method=\"POST\""));
		assertTrue(f.xml, f.xml.contains("<body>sent-through-getInputStream</body>"));
	}

	@Test
	public void recycledJspWriterDoesNotReportInTheNextRequest() throws Exception {
		String output = run.app.output();
		assertTrue(output, output.contains("Instrumenting Tomcat's Request recycle() method"));
		assertFalse(output, output.contains("VerifyError"));
		// Each request thread pools a JSP writer; the tainted ones are then reused for constant output.
		for (int i = 0; i < 20; i++) {
			run.get("/example/tomcat-echo.jsp?name=%3Cscript%3E");
		}
		String echo = run.awaitFinding("reflected-xss", "/example/tomcat-echo.jsp").xml;
		assertTrue(echo, echo.matches("(?s).*getParameter.*String\\.getChars.*Writer\\.write\\(char\\[\\],int,int\\).*"));
		for (int i = 0; i < 5; i++) {
			assertTrue(run.get("/example/tomcat-plain.jsp").contains("Hello world"));
		}
		// the page's own findings arrive in the same report as a stale one would
		assertNotNull(run.awaitFinding("cache-controls-missing", "/example/tomcat-plain.jsp"));
		assertNull(run.server.state(), run.finding("reflected-xss", "/example/tomcat-plain.jsp"));
	}

	@Test
	public void taskOnExecutorThreadKeepsItsRequest() throws Exception {
		assertTrue(run.get("/example/async?cmd=from-a-worker").contains("from-a-worker"));
		Finding f = run.awaitFinding("cmd-injection", "/example/async");
		assertTrue(f.xml, f.xml.contains("java.lang.Runtime.exec(java.lang.String)"));
		assertTrue(f.xml, f.xml.matches("(?s).*thread=\"pool-[^\"]*\" type=\"Trigger\".*"));
	}
}
