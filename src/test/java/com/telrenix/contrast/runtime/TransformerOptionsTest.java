/*
 * Compiles a replacement Greeter, builds a hotpatch carrying its bytes and the CRC32 of the
 * build's own Greeter.class, then runs GreeterApp under the agent twice with the same home
 * directory, each run saving changed classes to its own directory. The two runs happen once, in
 * setup, and the tests only read their captured output and saved files. The order matters: the
 * second run finds the cache the first one wrote, so the cache test compares the two outputs.
 */
package com.telrenix.contrast.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telrenix.contrast.runtime.test.Greeter;
import com.telrenix.contrast.runtime.test.GreeterApp;

import stubs.teamserver.TeamServerStub;

/**
 * What the class-file transformer does besides weaving, on a plain application run twice in one home: a hotpatch
 * from the config replaces a class, changed classes are saved (-BEFORE/-AFTER.class), and with -Dcontrast.cache=true
 * the second start takes the changed classes from the startup cache the first one wrote.
 */
public class TransformerOptionsTest {

	/**
	 * Receives the reports of both runs; it is started before them and stopped only after every
	 * test.
	 */
	static TeamServerStub server;
	/**
	 * Separate save directories per run, so the second one shows only what the second start had to
	 * change itself.
	 */
	static File first, second;
	static String out1, out2;

	@BeforeClass
	public static void start() throws Exception {
		server = new TeamServerStub(0).start();
		File work = Files.createTempDirectory("classes").toFile();
		// the patch: the same class, greeting otherwise, compiled as the build compiles it
		File src = new File(work, "src/com/telrenix/contrast/runtime/test/Greeter.java");
		src.getParentFile().mkdirs();
		Files.write(src.toPath(), ("package com.telrenix.contrast.runtime.test;\n"
				+ "public class Greeter { public static String greet() { return \"patched greeting\"; } }\n")
				.getBytes(StandardCharsets.UTF_8));
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// A nonzero result means compile errors, so setup stops before any run starts.
		if (javac.run(null, null, null, "--release", "8", "-d", work.getPath(), src.getPath()) != 0) {
			throw new AssertionError("patch did not compile");
		}
		// With -d, javac writes the class under its package path inside work, so the patch bytes
		// are read from there rather than next to the source.
		byte[] patch = Files.readAllBytes(new File(work, "com/telrenix/contrast/runtime/test/Greeter.class").toPath());
		CRC32 crc = new CRC32();
		// The hash is the CRC32 of the unpatched class that GreeterApp loads from
		// target/test-classes, so the patch matches exactly the bytes the runs would otherwise
		// load.
		crc.update(Files.readAllBytes(new File("target/test-classes/" + Greeter.class.getName().replace('.', '/')
				+ ".class").toPath()));
		// The class bytes go in as Base64 so the binary file fits in the XML text.
		String hotpatch = "<hotpatches><hotpatch><className>" + Greeter.class.getName() + "</className><hash>"
				+ crc.getValue() + "</hash><cve>CVE-0000-0001</cve><description>greets otherwise</description>"
				+ "<bytecode>" + Base64.getEncoder().encodeToString(patch) + "</bytecode></hotpatch></hotpatches>";

		File home = Files.createTempDirectory("home").toFile();
		first = new File(work, "first");
		second = new File(work, "second");
		// Same home for both runs: the first start writes the cache, and the second reads it.
		out1 = runApp(home, hotpatch, first);
		out2 = runApp(home, hotpatch, second);
	}

	static String runApp(File home, String hotpatch, File saveDir) throws Exception {
		File config = ReportingTest.config(hotpatch, "<bytecode saveChanges=\"true\">" + saveDir + "</bytecode>");
		// The agent option after "=" is the path of the generated config file.
		return Jvm.run(home, 60, "-Dcontrast.teamserver.url=" + server.getBaseUrl(),
				"-Dcontrast.policy=" + ExampleRun.POLICY, "-Dcontrast.cache=true", "-javaagent:" + Jvm.AGENT_JAR + "="
						+ config, "-cp", "target/test-classes", GreeterApp.class.getName());
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void aHotpatchReplacesTheClassWhoseBytesItMatches() {
		assertTrue(out1, out1.contains("greeter says: patched greeting"));
		// The second run must show the patch too, even though its classes may come from the cache.
		assertTrue(out2, out2.contains("greeter says: patched greeting"));
	}

	@Test
	public void changedClassesAreSavedBeforeAndAfter() throws Exception {
		// StringBuilder is a JDK class the agent changes; saved files go in a directory named
		// after the package.
		File before = new File(first, "java.lang/StringBuilder-BEFORE.class");
		File after = new File(first, "java.lang/StringBuilder-AFTER.class");
		assertTrue(Arrays.toString(first.list()), after.isFile());
		byte[] woven = Files.readAllBytes(after.toPath());
		// Every class file starts with the bytes 0xCAFEBABE, so this checks that the AFTER file is
		// a whole class file.
		assertArrayEquals(new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE }, Arrays.copyOf(woven, 4));
		// The bytes must differ from the BEFORE copy, proving the transformer changed the class.
		assertFalse(Arrays.equals(Files.readAllBytes(before.toPath()), woven));
	}

	@Test
	public void theSecondStartTakesChangedClassesFromTheCache() {
		// The first start sees an empty cache in its fresh home.
		assertTrue(out1, out1.contains("Read 0 entries from cache"));
		Matcher read = Pattern.compile("Read (\\d+) entries from cache").matcher(out2);
		assertTrue(out2, read.find() && Integer.parseInt(read.group(1)) > 0);
		// woven before, now taken as they were: nothing to save
		assertFalse(new File(second, "java.lang/StringBuilder-AFTER.class").exists());
	}
}
