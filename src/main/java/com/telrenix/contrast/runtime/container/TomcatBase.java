package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.runtime.util.OperatingSystem;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;

/**
 * Base for all Tomcat Servers and variants.
 */
abstract class TomcatBase extends ServerTarget {

	/**
	 * Steps: marker check, new content built, writability check, backup, overwrite. Each failure
	 * before the overwrite leaves the script untouched.
	 */
	@Override
	public boolean install(File applicationDirectory) throws IOException {

		File catalinaScript;
		String scriptExtension = "sh";
		if (OperatingSystem.isWindows())
			scriptExtension = "bat";

		// keep path builder simple so it works on windows too
		catalinaScript = new File(applicationDirectory, "bin"
				+ File.separatorChar + "catalina." + scriptExtension);

		System.out.println("[+] Looking for Contrast installation in catalina script file...");

		// run our code to check for marker and insert comment String
		if (hasAgentMarker(catalinaScript)) {
			System.out
					.println("[+] Already detected agent installed in catalina."
							+ scriptExtension + " file!");
			return true;
		}

		// build new catalina script content
		String newCatalina = insertAgentSnippet(catalinaScript);
		if (!catalinaScript.canWrite()) {
			System.err.println("[!] Can't write to catalina script file");
			return false;
		}

		// here we make backup and if we can't then we bail
		try {
			// An existing catalina.*.bak is replaced. A backup failure aborts before the script is
			// touched.
			File backup = new File(catalinaScript.getParent(),
					catalinaScript.getName() + ".bak");
			FileUtils.copyFile(catalinaScript, backup);
			System.out.println("[+] Made backup of catalina script file to "
					+ backup.getPath());
		} catch (IOException e) {
			System.err.println("[!] Error backing up catalina script");
			e.printStackTrace();
			return false;
		}

		// rewrite file in appliction server directories
		System.out
				.println("[+] Rewriting catalina script file to add Contrast JVM arguments...");

		try {
			FileOutputStream startupOutputStream = new FileOutputStream(
					catalinaScript);
			// Encoded with the platform default charset.
			startupOutputStream.write(newCatalina.getBytes());
			IOUtils.closeQuietly(startupOutputStream);
		} catch (IOException e) {
			System.err.println("[!] Problem writing overwriting startup script");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Copies the catalina script and inserts the agent snippet after every
	 * line that contains one of the start markers, e.g.
	 * 
	 * <pre>
	 * if [ "$1" = "start" ]...
	 * </pre>
	 * 
	 * on Unix-like systems or <code>:doStart</code> on Windows.
	 * 
	 * @return the new content of the catalina script
	 */
	// build new catalina script content
	protected String insertAgentSnippet(File catalinaScript) throws IOException {

		StringWriter newCatalina = new StringWriter();
		BufferedReader catalinaReader = new BufferedReader(new FileReader(
				catalinaScript));

		String line;
		// lines after which the agent snippet is inserted
		String[] markers = getScriptMarkers();
		// The snippet follows every marker line. A script with both a start and a run branch gets
		// two snippets, each setting JAVA_OPTS.
		while ((line = catalinaReader.readLine()) != null) {

			newCatalina.append(line);
			newCatalina.append(lineSeparator);

			// Substring match, so a marker inside a comment or longer test also triggers
			// insertion.
			if (StringUtil.containsAny(line, markers)) {
				newCatalina.append(buildAgentSnippet());
			}
		}

		IOUtils.closeQuietly(catalinaReader);

		return newCatalina.toString();
	}

	protected String[] getScriptMarkers() {
		if (OperatingSystem.isWindows()) {
			return new String[] { ":doStart", ":doRun" };
		} else {
			// Matches the start and run branch tests in catalina.sh, e.g. if [ "$1" = "start" ] ;
			// then.
			return new String[] { "[ \"$1\" = \"start\" ]",
					"[ \"$1\" = \"run\" ]" };
		}
	}

	/**
	 * POSIX result: export JAVA_OPTS="$JAVA_OPTS -javaagent:/opt/contrast.jar". A path with spaces
	 * gets escaped quotes inside the outer quotes. On Windows the agent goes before the existing
	 * %JAVA_OPTS%, on POSIX after $JAVA_OPTS.
	 */
	protected CharSequence buildAgentSnippet() {
		StringBuilder sb = new StringBuilder();
		if (OperatingSystem.isWindows()) {
			sb.append(batchBeginMarker);
			sb.append(lineSeparator);
			sb.append("set JAVA_OPTS=");
		} else {
			sb.append(shellBeginMarker);
			sb.append(lineSeparator);
			sb.append("  export JAVA_OPTS=\"$JAVA_OPTS ");
		}

		sb.append("-javaagent:");
		String jarPath = new File("contrast.jar").getAbsolutePath();
		boolean hasSpaces = jarPath.contains(" ");
		String quote = OperatingSystem.isWindows() ? "\"" : "\\\"";
		if (hasSpaces) {
			sb.append(quote);
		}
		sb.append(jarPath);
		if (hasSpaces) {
			sb.append(quote);
		}

		if (OperatingSystem.isWindows()) {
			sb.append(" %JAVA_OPTS%");
			sb.append(lineSeparator);
			sb.append(batchEndMarker);
		} else {
			sb.append("\"");
			sb.append(lineSeparator);
			sb.append(shellEndMarker);
		}
		sb.append(lineSeparator);

		return sb.toString();
	}

	/**
	 * Both catalina and startup scripts for the current platform must exist as regular files.
	 */
	protected boolean hasCatalinaScripts(File binDir) {
		String scriptExtension = "sh";
		if (OperatingSystem.isWindows())
			scriptExtension = "bat";

		// are catalina scripts there

		File catalina = new File(binDir, "catalina." + scriptExtension);

		if (!catalina.exists() || catalina.isDirectory())
			return false;

		File startup = new File(binDir, "startup." + scriptExtension);
		// theoretically this file should exist too
		if (!startup.exists() || startup.isDirectory())
			return false;

		return true;
	}

	/**
	 * Jar names matched as substrings of the classpath or looked up in lib.
	 */
	protected static final String TOMCAT_SPDY_JAR = "tomcat-spdy.jar";
	protected static final String BOOTSTRAP_JAR = "bootstrap.jar";
	protected static final String TOMCAT_UTIL_JAR = "tomcat-util.jar";
	protected static final String TOMCAT_JULI_JAR = "tomcat-juli.jar";
}
