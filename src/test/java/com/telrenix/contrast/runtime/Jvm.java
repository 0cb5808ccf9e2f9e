/*
 * Starts a child java process, copies its merged stdout and stderr into a buffer on a daemon
 * thread, and offers waits on that text. The agent jar is copied to a temporary directory once,
 * when the class is first used, and every launch points at that copy. The constructor sets
 * user.home, contrast.dir and HOME to the given home before the caller's arguments. run waits for
 * the process to exit and returns its output, await polls the output for a text, and stop ends the
 * process.
 */
package com.telrenix.contrast.runtime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs a child JVM the way a user does (java -jar target/contrast.jar ..., or an
 * application under -javaagent:target/contrast.jar) and collects what it prints. Paths are
 * relative to the repository root, the tests' working directory.
 */
public class Jvm {

	/** A copy of target/contrast.jar (under that name, which its Boot-Class-Path needs), safe from rebuilds. */
	public static final String AGENT_JAR = copyAgent();

	/**
	 * Runs from the static initializer, so a missing jar shows up as an
	 * ExceptionInInitializerError on first use of Jvm, wrapping this message.
	 */
	private static String copyAgent() {
		try {
			File jar = new File(Files.createTempDirectory("agent").toFile(), "contrast.jar");
			Files.copy(new File("target/contrast.jar").toPath(), jar.toPath());
			return jar.getAbsolutePath();
		} catch (IOException e) {
			throw new IllegalStateException("build target/contrast.jar first", e);
		}
	}

	final Process process;
	/**
	 * Written by the pump thread and read by output(); both synchronize on it.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final Thread pump;

	/** Starts java with the given arguments; home is HOME and -Dcontrast.dir of the child. */
	public Jvm(File home, String... args) throws IOException {
		this(null, home, args);
	}

	/** The same, run in the directory cwd (null: the tests' working directory). */
	public Jvm(File cwd, File home, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		// The child uses this JVM's own java binary, so both run the same Java.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Duser.home=" + home.getAbsolutePath());
		cmd.add("-Dcontrast.dir=" + new File(home, ".contrast").getAbsolutePath());
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout so one pump reads everything and neither pipe fills up
		// unread.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(cwd);
		pb.environment().put("HOME", home.getAbsolutePath());
		process = pb.start();
		pump = new Thread() {
			public void run() {
				byte[] buf = new byte[8192];
				InputStream in = process.getInputStream();
				try {
					// Ends when read returns -1 at end of stream; an IOException when the pipe
					// closes ends it too.
					for (int n; (n = in.read(buf)) > 0;) {
						synchronized (out) {
							out.write(buf, 0, n);
						}
					}
				} catch (IOException e) {
					// process ended
				}
			}
		};
		// Daemon, so a pump still reading never keeps the test JVM alive.
		pump.setDaemon(true);
		pump.start();
	}

	/** Runs to the end (at most timeoutSeconds) and returns everything printed. */
	public static String run(File home, long timeoutSeconds, String... args) throws Exception {
		return run(null, home, timeoutSeconds, args);
	}

	/** The same, run in the directory cwd. */
	public static String run(File cwd, File home, long timeoutSeconds, String... args) throws Exception {
		Jvm jvm = new Jvm(cwd, home, args);
		if (!jvm.process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
			jvm.stop();
			throw new AssertionError("timed out: " + jvm.output());
		}
		// After exit, gives the pump up to 5 s to drain what is left in the pipe so the returned
		// text is complete.
		jvm.pump.join(5000);
		return jvm.output();
	}

	public String output() {
		synchronized (out) {
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** Waits until the output contains text; fails with the output so far when it doesn't come. */
	public void await(String text, long timeoutSeconds) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutSeconds * 1000;
		while (!output().contains(text)) {
			// A dead process fails at once, but the output is read again first so text printed
			// just before exit still counts.
			if (System.currentTimeMillis() > end || !process.isAlive() && !output().contains(text)) {
				throw new AssertionError("'" + text + "' not seen in:\n" + output());
			}
			Thread.sleep(100);
		}
	}

	public void stop() throws InterruptedException {
		// Asks the process to end first and kills it forcibly only if it is still running after 10
		// s.
		process.destroy();
		if (!process.waitFor(10, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}
	}
}
