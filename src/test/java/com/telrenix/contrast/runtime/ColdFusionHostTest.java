package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.teamserver.TeamServerStub;
import stubs.teamserver.TeamServerStub.Call;

/**
 * ColdFusion host: the stand-in (stubs/coldfusion, ColdFusion 10 on Tomcat) under the agent, with the system
 * properties ColdFusion's jvm.config sets. The servlet hooks leave ColdFusion requests unbound; the
 * &lt;cfapplication&gt; tag hook binds them to the ColdFusion application, and the template loader hook records the
 * templates it loads.
 */
public class ColdFusionHostTest {

	static final String APP = "cfexample"; // Application.cfm's <cfapplication name>
	static final String PAGE = "/cfexample/index.cfm";

	static TeamServerStub server;
	static Jvm app;

	@BeforeClass
	public static void start() throws Exception {
		server = new TeamServerStub(0).start();
		File home = Files.createTempDirectory("home").toFile();
		File cfRoot = new File(home, "cfusion");
		new File(cfRoot, "hf-updates").mkdirs();
		new File(cfRoot, "hf-updates/chf10000011.jar").createNewFile();
		int port = ExampleRun.freePort();
		app = new Jvm(home, "-Dcontrast.teamserver.url=" + server.getBaseUrl(), "-Dcontrast.policy=" + ExampleRun.POLICY,
				"-javaagent:" + Jvm.AGENT_JAR, "-Dcoldfusion.rootDir=" + cfRoot, "-Dcoldfusion.classPath=" + cfRoot
						+ "/lib", "-cp", "stubs/coldfusion/target/classes:stubs/coldfusion/target/lib/*",
				"stubs.coldfusion.ColdFusionServerStub", String.valueOf(port), "stubs/coldfusion/wwwroot");
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + PAGE).openConnection();
				assertEquals(200, c.getResponseCode());
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !app.process.isAlive()) {
					throw new AssertionError("the ColdFusion stand-in did not start:\n" + app.output());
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

	@Test
	public void requestIsBoundToColdFusionApplication() throws Exception {
		Call created = PlayHostTest.awaitCall(server, 0, "appcreate", APP, "");
		assertEquals("ColdFusion", created.headers.get("Application-Language"));
	}

	@Test
	public void platformVersionAndHotfixesAreReported() throws Exception {
		// PRODUCTVERSION 10,0,0,282462 from SERVER.COLDFUSION, hotfix jars from ROOTDIR/hf-updates
		PlayHostTest.awaitCall(server, 0, "appinfo", APP, "<platform><major>10</major><minor>0</minor>"
				+ "<service-pack>0</service-pack><build>282462</build><updates><update>chf10000011.jar</update>");
	}

	@Test
	public void loadedTemplateIsRecorded() throws Exception {
		String template = new File("stubs/coldfusion/wwwroot" + PAGE).getAbsolutePath();
		app.await("template '" + template + "' under app " + APP, 30);
	}
}
