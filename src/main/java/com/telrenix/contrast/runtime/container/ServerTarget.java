package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;
import com.telrenix.contrast.runtime.util.OperatingSystem;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Application server.
 */
public abstract class ServerTarget {
	/** Whether the current JVM runs inside this server. */
	public abstract boolean isRunningIn(RuntimeMXBean runtimeMXBean);

	/** Id used in the contrast system */
	public abstract String getId();

	/** Human-friendly name used when displaying target. */
	public abstract String getDisplayName();
	
	/**
	 * Whether the given directory appears to hold this server. Subclasses decide either from files
	 * in the directory or from system properties alone.
	 */
	public abstract boolean isInstalledIn(File applicationDirectory);

	/**
	 * Installs the agent to the proper place in the application, if possible.
	 * 
	 * @param applicationDirectory
	 *            the server's installation directory
	 * @return true on success or if we detect that it's already installed
	 */
	public abstract boolean install(File applicationDirectory)
			throws IOException;

	/**
	 * Find the application root directory of the webapp by looking for the
	 * web.xml. This only works in an application server.
	 */
	public String findAppRoot(Object servletContext)
			throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {

		String retrieved = null;

		logger.debug("Trying to get path root via getResource()");
		// The context is typed as Object, so getResource is found by reflection. getMethod finds
		// only public methods, and it throws if the runtime class has none with a String
		// parameter.
		Method getResource = servletContext.getClass().getMethod("getResource",
				stringParamTypes);
		getResource.setAccessible(true);
		// Asks for "/WEB-INF/web.xml". A null URL leaves retrieved null, and the method then
		// returns null.
		URL rootUrl = (URL) getResource.invoke(servletContext, webXmlPathArgs);
		if (rootUrl != null) {
			retrieved = rootUrl.getPath();
		}
		logger.debug("URL to web.xml from ServletContext.getResource(): "
				+ retrieved);

		// Cuts at the first "/WEB-INF", e.g. "/opt/app/WEB-INF/web.xml" becomes "/opt/app".
		if (!StringUtil.isEmpty(retrieved) && retrieved.endsWith(".xml")) {
			retrieved = retrieved.substring(0, retrieved.indexOf("/WEB-INF"));
		}

		// The result must name something that exists on the local file system. A URL path that
		// does not point into the file system ends here with null.
		if (StringUtil.isEmpty(retrieved) || !new File(retrieved).exists()) {
			logger.debug("Last ditch effort to resolve app root result failed. Retrieved: "
					+ retrieved);
			return null;
		}

		logger.debug("Last ditch effort to resolve app root succeeded. Retrieved: "
				+ retrieved);
		return retrieved;
	}

	/**
	 * Check for a -javaagent and agent jar.
	 * 
	 * @param scriptToCheck
	 *            the script to scan line by line
	 * @return true if a line references the agent jar
	 */
	protected boolean hasAgentMarker(File scriptToCheck) throws IOException {
		FileInputStream fin = new FileInputStream(scriptToCheck);
		BufferedReader in = new BufferedReader(new InputStreamReader(fin));

		String line;
		boolean hasAgentJar = false;
		// Matching is per line, so a marker split across lines is not seen. After the first hit
		// the remaining lines are still read but no longer tested.
		while ((line = in.readLine()) != null) {
			if (!hasAgentJar) {
				Matcher matcher = agentPattern.matcher(line);
				hasAgentJar = matcher.matches();
			}
		}


		// Closing the reader also closes the wrapped FileInputStream.
		IOUtils.closeQuietly(in);

		return hasAgentJar;
	}

	/**
	 * Try to insert Javaagent string into JVM run script. These scripts reside
	 * in different directories and have differnt naming conventions and
	 * different shell/batch conventions on different platforms.
	 * 
	 * @param runScript
	 *            the script in question
	 * @param windowsMarker
	 *            line prefix that marks the script on Windows
	 * @param posixMarker
	 *            text that marks the script on other platforms
	 * @return true on success or if the agent is already installed
	 * @throws IOException
	 */
	protected boolean insertAgentLines(File runScript,
			                String windowsMarker,
			                String posixMarker) throws IOException {
		boolean onWindows = OperatingSystem.isWindows();

		// just to make the messages less confusing
		String scriptExtension = "sh";
		if (onWindows)
			scriptExtension = "bat";

		// look for marker
		byte[] contents;
		// The whole file is tested at once with the DOTALL pattern, so a matching agent option on
		// any line counts as installed, even one in a comment.
		contents = FileUtils.readFileToByteArray(runScript);

		// if there's already agent statment, skip the rest
		String configFileString = new String(contents);
		Matcher mat = agentPattern.matcher(configFileString);
		if (mat.matches()) {
			System.out.println("[+] Already installed on this server!");
			return true;
		}

		// reopen the script for line-by-line reading
		FileInputStream fileStream = new FileInputStream(runScript);
		BufferedReader in = new BufferedReader(new InputStreamReader(
				fileStream));

		StringBuilder builder = new StringBuilder();

		// append modified file contents to new variable
		String line;
		boolean foundFileMarker = false;
		boolean onNonWin = false;
		boolean onWin = false;
		// Every line is re-emitted with the platform separator. Original line endings are
		// therefore normalized, and the last line always ends with a separator.
		while ((line = in.readLine()) != null) {
			builder.append(line);
			builder.append(lineSeparator);

			// On POSIX the marker may appear anywhere in a line; on Windows it must start the
			// line. The marker is only a presence check: the snippet is appended at the end of the
			// file, not next to it.
			if (!onWindows && line.contains(posixMarker)) {
				foundFileMarker = true;
				onNonWin = true;
			} else if (onWindows && line.startsWith(windowsMarker)) {
				foundFileMarker = true;
				onWin = true;
			}
		}

		// make sure we found statement to replace
		if (!foundFileMarker || !(onNonWin || onWin)) {

			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(fileStream);

			// return early, doing nothing
			System.err
					.println("[!] Couldn't find file markers to install Contrast automatically. Please follow manual instructions at http://support.contrastsecurity.com/");
			return false;
		}

		// append the agent statement at the end of the script
		if (onNonWin) {
			builder.append(lineSeparator);
			builder.append(shellBeginMarker);
			builder.append(lineSeparator);
			builder.append("JAVA_OPTS=-javaagent:");
			String jarPath = new File("contrast.jar").getAbsolutePath();
			boolean hasSpaces = jarPath.contains(" ");
			if (hasSpaces) {
				builder.append("\"");
			}
			builder.append(jarPath);
			if (hasSpaces) {
				builder.append("\"");
			}
			builder.append("\" $JAVA_OPTS\"");
			builder.append(lineSeparator);
			builder.append(shellEndMarker);
			builder.append(lineSeparator);
		} else if (onWindows && onWin) {
			builder.append(lineSeparator);
			builder.append(batchBeginMarker);
			builder.append(lineSeparator);
			builder.append("set JAVA_OPTS=-javaagent:");
			String jarPath = new File("contrast.jar").getAbsolutePath();
			boolean hasSpaces = jarPath.contains(" ");
			if (hasSpaces) {
				builder.append("\"");
			}
			builder.append(jarPath);
			if (hasSpaces) {
				builder.append("\"");
			}
			builder.append(" %JAVA_OPTS%");
			builder.append(lineSeparator);
			builder.append(batchEndMarker);
			builder.append(lineSeparator);
		}

		IOUtils.closeQuietly(in);
		IOUtils.closeQuietly(fileStream);

		// save a .bak backup of the original script.
		try {
			// The backup is taken before the rewrite. If it fails, false is returned and the
			// script is unchanged. An existing .bak is replaced.
			FileUtils
					.copyFile(runScript,
							new File(runScript.getParent(), runScript.getName()
									+ ".bak"));
		} catch (IOException e) {
			System.err
					.println("[!] Problem backing up run." + scriptExtension + ". Aborting.");
			e.printStackTrace();
			return false;
		}

		// rewrite file
		FileOutputStream fos = null;
		String newContents = builder.toString();
		try {
			fos = new FileOutputStream(runScript);
			// Encoded with the platform default charset.
			fos.write(newContents.getBytes());
			return true;
		} catch (IOException e) {
			System.err.println("[+] Problem modifying run." + scriptExtension
					+ ". Aborting.");
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * DOTALL lets ".*" span line breaks, and matches() must cover the whole input. A single
	 * pattern therefore serves both one line and a whole file.
	 */
	protected static Pattern agentPattern = Pattern.compile(
			".*\\-javaagent:.*contrast.jar.*", Pattern.DOTALL);

	// markers to use to surround insertion
	protected static String batchBeginMarker = "rem Begin Contrast Installation";
	protected static String batchEndMarker = "rem End Contrast Installation";
	protected static String shellBeginMarker = "# Begin Contrast Installation";
	protected static String shellEndMarker = "# End Contrast Installation";

	/**
	 * Platform line separator, used for every line these installers write.
	 */
	protected static String lineSeparator = PrivilegedProperties
			.getSystemProperty("line.separator");

	/**
	 * The single argument passed to ServletContext.getResource in findAppRoot.
	 */
	private static final Object[] webXmlPathArgs = { "/WEB-INF/web.xml" };

	private static final Class<?>[] stringParamTypes = { String.class };

	private Logger logger = Logger.getLogger(ServerTarget.class);
}
