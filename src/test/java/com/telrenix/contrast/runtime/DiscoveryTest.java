package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.teamserver.TeamServerStub;
import stubs.teamserver.TeamServerStub.Call;

/**
 * Application discovery: the agent tells the reporting server which applications run (appcreate), what they are
 * (appinfo: libraries, views, technologies, components) and what they do (activity: URLs, browsers, technologies,
 * components, counts). Read back from the stand-in after a few requests to the example application, and from a
 * plain Java application run with -Dcontrast.appname.
 */
public class DiscoveryTest {

	static final String APP = "contrast-example"; // <display-name> of examples/webapp/WEB-INF/web.xml
	static final String BROWSER = "Mozilla/5.0 (DiscoveryTest)";
	static final String CLASSPATH_APP = "discovery-classpath";

	static ExampleRun run;
	static TeamServerStub classpathServer;
	static Jvm classpathApp;

	@BeforeClass
	public static void start() throws Exception {
		// the classpath application starts first and runs alongside the example application
		classpathServer = new TeamServerStub(0).start();
		String h2 = null;
		for (File f : new File("examples/target/lib").listFiles()) {
			if (f.getName().startsWith("h2-")) {
				h2 = f.getPath();
			}
		}
		classpathApp = new Jvm(Files.createTempDirectory("home").toFile(),
				"-Dcontrast.teamserver.url=" + classpathServer.getBaseUrl(), "-Dcontrast.policy=" + ExampleRun.POLICY,
				"-Dcontrast.appname=" + CLASSPATH_APP, "-javaagent:" + Jvm.AGENT_JAR, "-cp",
				"target/test-classes" + File.pathSeparator + h2, ClasspathApp.class.getName());

		run = new ExampleRun();
		run.get("/example/", "User-Agent: " + BROWSER);
		run.get("/example/arch", "User-Agent: " + BROWSER); // the only request that makes an HTTP call
	}

	@AfterClass
	public static void stop() throws Exception {
		classpathApp.stop();
		classpathServer.stop();
		run.stop();
	}

	/** Calls the server received on that endpoint for that application, oldest first. */
	static List<Call> calls(TeamServerStub server, String endpoint, String app) {
		List<Call> calls = new ArrayList<Call>();
		for (Call c : server.calls()) {
			if (c.path.endsWith("/" + endpoint + "/") && app.equals(c.headers.get("Application-Name"))) {
				calls.add(c);
			}
		}
		return calls;
	}

	/** Waits for a call on that endpoint whose body contains every text. */
	static Call awaitCall(TeamServerStub server, String endpoint, String app, String... texts) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (true) {
			for (Call c : calls(server, endpoint, app)) {
				boolean all = true;
				for (String t : texts) {
					all &= c.body.contains(t);
				}
				if (all) {
					return c;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + endpoint + " for " + app + " with " + String.join(", ", texts)
						+ "; the stand-in holds " + server.state());
			}
			Thread.sleep(500);
		}
	}

	/** The same, its body parsed (so it must be well-formed XML). */
	static Document await(TeamServerStub server, String endpoint, String app, String... texts) throws Exception {
		return parse(awaitCall(server, endpoint, app, texts).body);
	}

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	static Element child(Element parent, String name) {
		NodeList l = parent.getElementsByTagName(name);
		assertTrue("no <" + name + ">", l.getLength() > 0);
		return (Element) l.item(0);
	}

	static Set<String> texts(Document doc, String name) {
		Set<String> texts = new HashSet<String>();
		NodeList l = doc.getElementsByTagName(name);
		for (int i = 0; i < l.getLength(); i++) {
			texts.add(l.item(i).getTextContent().trim());
		}
		return texts;
	}

	/** The component element of that type whose url is the given one. */
	static Element component(Document doc, String type, String url) {
		NodeList l = doc.getElementsByTagName(type);
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			if (child(e, "url").getTextContent().trim().equals(url)) {
				return e;
			}
		}
		throw new AssertionError("no <" + type + "> with url " + url);
	}

	static String sha1(File f) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath()))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Test
	public void applicationIsCreatedAndProfiled() throws Exception {
		Call create = awaitCall(run.server, "appcreate", APP);
		assertEquals("/example", create.headers.get("Application-Path"));
		assertEquals(200, create.status);

		Element update = await(run.server, "appinfo", APP, "<library>").getDocumentElement();
		Element lib = null;
		NodeList libs = update.getElementsByTagName("library");
		for (int i = 0; i < libs.getLength(); i++) {
			if (child((Element) libs.item(i), "file").getTextContent().equals("commons-lang-2.6.jar")) {
				lib = (Element) libs.item(i);
			}
		}
		assertNotNull("commons-lang-2.6.jar of WEB-INF/lib", lib);
		// its SHA-1 begins with a 0 digit, which must be kept
		assertEquals(sha1(new File("examples/target/webapp/WEB-INF/lib/commons-lang-2.6.jar")),
				child(lib, "sha1").getTextContent());
		assertTrue(Integer.parseInt(child(lib, "class-count").getTextContent()) > 100);
		assertTrue(Integer.parseInt(child(lib, "lines-of-code").getTextContent()) > 1000);
		assertTrue(child(lib, "manifest").getTextContent().contains("Implementation-Version: 2.6"));

		// index.jsp and the others at the root are accessible, WEB-INF/views/account.jsp is not
		Element view = child(update, "view");
		int count = Integer.parseInt(view.getAttribute("count"));
		int accessible = Integer.parseInt(view.getAttribute("accessible"));
		assertTrue(view.getAttribute("count") + " views", accessible > 0 && count > accessible);
		assertTrue(Integer.parseInt(view.getAttribute("loc")) > 0);
		assertTrue(Long.parseLong(child(update, "coverage").getAttribute("class-loc")) > 0);
		assertTrue(texts(update.getOwnerDocument(), "technology").contains("JSP"));
	}

	@Test
	public void technologyInUseIsReported() throws Exception {
		// index.jsp runs through the JSP PageContext, a marker of the JSP technology
		Document activity = await(run.server, "activity", APP, "<t>JSP</t>");
		assertTrue(texts(activity, "t").contains("JSP"));
	}

	@Test
	public void activityTellsUrlsBrowsersAndCounts() throws Exception {
		await(run.server, "activity", APP, "<u>/example/arch</u>");
		Set<String> urls = new HashSet<String>();
		Set<String> browsers = new HashSet<String>();
		int queries = 0, httpCalls = 0;
		for (Call c : calls(run.server, "activity", APP)) {
			Document doc = parse(c.body);
			urls.addAll(texts(doc, "u"));
			browsers.addAll(texts(doc, "b"));
			queries += Integer.parseInt(child(doc.getDocumentElement(), "queries").getAttribute("count"));
			httpCalls += Integer.parseInt(child(doc.getDocumentElement(), "http-calls").getAttribute("count"));
		}
		assertTrue(urls.toString(), urls.contains("/example/") && urls.contains("/example/arch"));
		assertTrue(browsers.toString(), browsers.contains(BROWSER));
		assertTrue(queries >= 1);
		// one HttpClient GET passes through several execute methods; it is still one call
		assertEquals(1, httpCalls);
	}

	@Test
	public void architectureComponentsAreReported() throws Exception {
		String ws = "http://127.0.0.1:" + run.port + "/example/safe";
		for (String endpoint : new String[] { "appinfo", "activity" }) {
			Document doc = await(run.server, endpoint, APP, "<db ", "<ldap ", "<ws ");
			Element db = component(doc, "db", "jdbc:h2:mem:example");
			assertEquals("(unknown)", db.getAttribute("remote-host")); // DbHelper does not know H2
			assertEquals("EXAMPLE", child(db, "name").getTextContent());
			component(doc, "ldap", "ldap://127.0.0.1:389/dc=example");
			Element web = component(doc, "ws", ws);
			assertEquals("127.0.0.1", web.getAttribute("remote-host"));
			assertEquals(String.valueOf(run.port), web.getAttribute("remote-port"));
		}
	}

	@Test
	public void classpathApplicationIsCreatedAndProfiled() throws Exception {
		classpathApp.await("queried 1", 120);
		assertEquals(200, awaitCall(classpathServer, "appcreate", CLASSPATH_APP).status);
		Document info = await(classpathServer, "appinfo", CLASSPATH_APP, "<file>h2-", "jdbc:h2:mem:classpath");
		assertTrue(texts(info, "file").toString(), texts(info, "file").stream().anyMatch(f -> f.startsWith("h2-")));
		assertNotNull(component(info, "db", "jdbc:h2:mem:classpath"));
	}
}
