/*
 * Starts one Spring example webapp through ExampleRun with its own reporting server, sends it
 * requests and waits for the matching findings. All tests share this run, so findings from earlier
 * tests remain on the server, and each check picks its finding by rule and path.
 */
package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.teamserver.TeamServerStub;
import stubs.teamserver.TeamServerStub.Finding;

/**
 * The rule providers that watch library code: XXE (a DocumentBuilderFactory left with external entities parsing
 * the request body) and Spring unchecked autobinding (a Spring MVC 3.2 handler binding a command object with no
 * allowed fields), on the Spring example application (examples/spring).
 */
public class XxeAndSpringTest {

	static ExampleRun run;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the stub take any free port.
		run = new ExampleRun(new TeamServerStub(0).start(), "examples/spring/target/webapp");
	}

	@AfterClass
	public static void stop() throws Exception {
		run.stop();
	}

	/**
	 * Returns the response body as text whatever the status, or an empty string when there is no
	 * body.
	 */
	static String post(String path, String xml) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + run.port + path).openConnection();
		// With output enabled, HttpURLConnection sends the request as a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/xml");
		OutputStream out = c.getOutputStream();
		out.write(xml.getBytes(StandardCharsets.UTF_8));
		out.close();
		// getInputStream throws for error statuses, so the error stream is read instead, and it
		// may be null.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void xxe() throws Exception {
		// A real file on disk, so the page shows its content only if the parser resolved the
		// external entity.
		File secret = File.createTempFile("secret", ".txt");
		secret.deleteOnExit();
		Files.write(secret.toPath(), "top-secret".getBytes(StandardCharsets.UTF_8));
		// The DOCTYPE declares entity e as the file's URI, and &e; in the element is where its
		// content would be expanded.
		String page = post("/example/xml", "<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY e SYSTEM \""
				+ secret.toURI() + "\">]><r>&e;</r>");
		assertTrue(page, page.contains("top-secret"));
		Finding f = run.awaitFinding("xxe-dbf", "/example/xml");
		// The finding names both the request body read (getInputStream) and the
		// DocumentBuilder.parse call.
		assertTrue(f.xml, f.xml.contains("getInputStream()</signature>"));
		assertTrue(f.xml, f.xml.contains("javax.xml.parsers.DocumentBuilder.parse("));
	}

	@Test
	public void factoryWithoutDoctypesIsNotReported() throws Exception {
		post("/example/xml-safe", "<r>x</r>");
		// the response's own finding arrives in the same report as an XXE one would
		assertNotNull(run.awaitFinding("clickjacking-control-missing", "/example/xml-safe"));
		assertNull(run.finding("xxe-dbf", "/example/xml-safe"));
	}

	@Test
	public void springUncheckedAutobinding() throws Exception {
		// admin is not a field the form needs, and the page echoing "admin: true" shows it was
		// bound onto the command object.
		String page = run.get("/example/account?name=x&admin=true");
		assertTrue(page, page.contains("admin: true"));
		Finding f = run.awaitFinding("spring-unchecked-autobinding", "/example/account");
		assertTrue(f.xml, f.xml.contains("AccountController"));
	}
}
