/*
 * Reads, validates, stores and applies user overrides for engine settings, kept as a properties
 * file at .contrast/overrides.properties under the user's home directory. From the command line,
 * execute either shows the stored overrides, prints help, deletes the file, or parses
 * comma-separated key=value pairs and writes the merged set back. At startup, applyToConfig loads
 * the file without creating it and passes each pair to applyOverride, which checks the value again
 * and sets the matching ContrastConfig field. Only allowed keys survive loading, and a
 * contrast.log system property keeps log settings from being overridden.
 */
package com.telrenix.contrast.runtime.agent.command;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Implements an override functionality to override basic settings for the Contrast engine.
 */
public class OverridesCommand extends Command {
	
	/**
	 * getSettingsFile combines these into <user.home>/.contrast/overrides.properties.
	 */
	private static final String settingsDirName = ".contrast";
	private static final String settingsFileName = "overrides.properties";
	
	public static final String logFileKey = "log.file";
	public static final String logLevelKey = "log.level";
	public static final String proxyKey = "proxy";
	public static final String teamServerKey = "teamserver";
	public static final String enabledKey = "enabled";
	public static final String consoleKey = "console";
	
	private static final String fileHeaderComment = "# Contrast Engine Overrides File";
	
	// currently supported overrides
	private static final String[] allowedKeys = { logFileKey, logLevelKey, consoleKey, proxyKey, teamServerKey, enabledKey };
	/**
	 * Accepted log levels, matched after lowercasing the input: "DEBUG" passes, "warn" does not.
	 */
	private static final String[] logLevels = {"trace", "debug", "info", "warning", "error", "fatal"};
	/**
	 * Accepted boolean spellings, matched after lowercasing; toBoolean maps yes, true and on to
	 * true and the rest to false.
	 */
	private static final String[] booleanValues = {"yes", "no", "true", "false", "on", "off"};
	
	private static final String proxyPattern = "^[a-zA-Z0-9\\-\\.]+:[\\d]+$";
	
	private static final Logger logger = Logger.getLogger(OverridesCommand.class);
	/**
	 * Read once at class load and used only to add blank lines to the help text.
	 */
	private static final String lineSeparator = PrivilegedProperties.getSystemProperty("line.separator");

	@Override
	public void execute(String[] args) {
		// Only args[0] is examined, so several overrides must be joined with commas into a single
		// argument.
		if (args.length == 0) {
			printOverrides();
		} else {
			if ("help".equals(args[0])) {
				printHelp();
			} else if ("reset".equals(args[0])) {
				resetSettings();
			} else {
				applyOverrides(args[0]);
			}
		}
	}

	/**
	 * Saves the overrides settings string to the overrides.properties file.
	 */
	private void applyOverrides(String argsOverrides) {
		try {
			// With true, a missing file yields a default set holding enabled=true, so the first
			// save writes that default along with the new pairs.
			Properties properties = loadProperties(true);
			// Pairs are applied in order to the loaded set, but any invalid pair returns before
			// saveProperties, so nothing is written if one pair fails.
			String[] overrides = argsOverrides.split(",");
			
			for (String override : overrides) {
				String[] oparts = override.split("=");
				// split drops trailing empty strings, so an override of just "=" gives a
				// zero-length array; a bare "console" gives one element and an empty value.
				if (oparts.length == 0) {
					System.err.println("Bad value '" + override + "'. Expecting name=value pairs.");
					return;
				}
				
				String key = oparts[0];
				String value = oparts.length > 1 ? oparts[1] : "";

				// verify the key
				boolean allowedKey = StringUtil.contains(allowedKeys, key);
				if (!allowedKey) {
					System.err.println("Unknown override setting '" + key + "'. Expecting one of: " + StringUtil.join(allowedKeys, "", ""));
					return;
				}
				
				// if empty string for the value, remove the property
				if (StringUtil.isEmpty(value)) {
					properties.remove(key);
				} else {
				
					// verify the log level
					if (logLevelKey.equalsIgnoreCase(key) && !isValidLogLevel(value)) {
						System.err.println("Bad value '" + value + "' for log level. Expecting one of: " + StringUtil.join(logLevels, "", ""));
						return;
					
					// verify the proxy
					} else if (proxyKey.equalsIgnoreCase(key) && !isValidProxy(value)) {
						System.err.println("Bad value '" + value + "' for proxy. Expecting host:port (e.g., localhost:8080).");
						return;
					
					// verify the log file
					} else if (logFileKey.equalsIgnoreCase(key) && !isValidLogFile(value)) {
						System.err.println("Bad value '" + value + "' for log file.");
						return;

					// verify the enabled value
					} else if (enabledKey.equalsIgnoreCase(key) && !isBooleanValue(value)) {
						System.err.println("Bad value '" + value + "' for 'enabled' setting. Expecting 'true' or 'false'.");
						return;

					// verify the console value
					} else if (consoleKey.equalsIgnoreCase(key) && !isBooleanValue(value)) {
						System.err.println("Bad value '" + value + "' for 'console' setting. Expecting 'true' or 'false'.");
						return;

					// verify the teamserver
					} else if (teamServerKey.equalsIgnoreCase(key) && !isValidUrl(value)) {
						System.err.println("Bad value '" + value + "' for 'teamserver' setting. Expecting valid URL.");
						return;
					}

					// Reached only after the value passed its key's check; the value is stored
					// exactly as typed, without lowercasing.
					properties.put(key, value);
				}
			}
			
			// The file is written once, after every pair has passed, and its contents are replaced
			// by the full merged set.
			saveProperties(properties);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isBooleanValue(String value) {
		// The list is already lower case, so lowercasing only the input makes the match
		// case-insensitive; value must not be null.
		return Arrays.asList(booleanValues).contains(value.toLowerCase());
	}

	private boolean isValidLogFile(String value) {
		return true;
	}
	
	private boolean isValidProxy(String value) {
		return regexMatch(proxyPattern, value);
	}

	private boolean regexMatch(String pattern, String value) {
		// The pattern is compiled on every call, and matches() requires the whole value to fit,
		// not just part of it.
		boolean result = Pattern.compile(pattern).matcher(value).matches();
		return result;
	}
	
	private boolean isValidLogLevel(String value) {
		return Arrays.asList(logLevels).contains(value.toLowerCase());
	}

	private boolean isValidUrl(String value) {
		try {
			// Constructing the URL checks only its syntax and that the protocol is known; no
			// connection is opened.
			new URL(value);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	private void printHelp() {
		final String tab = "\t";
		System.out.println("Enter settings to override configuration file, e.g.:" + lineSeparator);
		System.out.println("Usage: java -jar contrast.jar overrides proxy=localhost:8081");
		System.out.println("Usage: java -jar contrast.jar overrides log.level=trace");
		System.out.println("Usage: java -jar contrast.jar overrides console=true" + lineSeparator);
		System.out.println("Settings can be combined with commas, like this:" + lineSeparator);
		System.out.println("java -jar contrast.jar overrides console=false,log.level=debug" + lineSeparator);
		System.out.println("Settings can be reset with the 'reset' flag:" + lineSeparator);
		System.out.println("Usage: java -jar contrast.jar overrides reset" + lineSeparator);
		
		System.out.println("Allowed settings: ");
		System.out.println(" " + logLevelKey + tab + "Contrast's logging level (one of standard log4j levels expected)");
		System.out.println(" " + consoleKey + tab + "Whether Contrast messages should go to System.out (boolean)");
		System.out.println(" " + proxyKey + tab + "\tAn HTTP proxy for Contrast (in the format 'host:port')");
		System.out.println(" " + logFileKey + tab + "A writable filename for Contrast messages to be sent");
		System.out.println(" " + enabledKey + tab + "A quick on/off for Contrast (boolean)");
		System.out.println(" " + teamServerKey + tab + "The URL of the Contrast Team Server" + lineSeparator);
		
		System.out.println("Calling this file with no arguments shows the current overrides.");
	}
	
	/**
	 * Grab the overrides.properties.
	 * @param createIfNeeded If true create the file if doesn't exist
	 * @return returns the property set
	 * @throws IOException  throws if some kind of IO error
	 */
	public Properties loadProperties(boolean createIfNeeded) throws IOException {
		File file = getSettingsFile();
		
		// a directory, or an existing file we can't read/write, stops there
		if (file.isDirectory() || (file.exists() && (!file.canRead() || !file.canWrite()))) {
			throw new IOException("Can't access Contrast settings file at: " + file.getPath());
		}
		
		// There are three outcomes: a default set when the file is missing and createIfNeeded is
		// true, null when it is missing and createIfNeeded is false, and otherwise the file's
		// contents filtered to allowed keys.
		Properties properties = null;
		if (!file.exists() && createIfNeeded) {
			properties = defaultProperties();
		} else if (!file.exists()) {
			return null;
		} else {
			properties = new Properties();
			// Properties.load reads the stream as ISO 8859-1 text.
			properties.load(new FileInputStream(file));
			// Stored keys outside allowedKeys are dropped in memory, so a later save also removes
			// them from the file.
			removeUnknownKeys(properties);
		}
		return properties;
	}
	
	private void removeUnknownKeys(Properties properties) {
		// Keys are copied to an array first so entries can be removed without altering the key set
		// being iterated.
		String[] keys = properties.keySet().toArray(new String[0]);
		for (String key : keys) {
			if (!isKnownKey(key)) {
				properties.remove(key);
			}
		}
	}

	public boolean isKnownKey(String key) {
		boolean knownKey = StringUtil.contains(allowedKeys, key);
		return knownKey;
	}

	private File getSettingsFile() {
		String home = PrivilegedProperties.getSystemProperty("user.home");
		// For example, a user.home of /home/user gives /home/user/.contrast/overrides.properties.
		String fname = home + File.separatorChar + settingsDirName + File.separatorChar + settingsFileName;
		return new File(fname);
	}
	
	private Properties defaultProperties() {
		Properties properties = new Properties();
		// enabled=true is the only default, and it is saved with the first write unless the same
		// command changes or removes it.
		properties.put(enabledKey, "true");
		return properties;
	}

	private void saveProperties(Properties properties) {
		try {
			File file = getSettingsFile();
			// Creates the .contrast directory when it is missing, then the empty file; a failure
			// at either step ends the save with a printed stack trace and nothing written.
			if (!file.exists() && ((!file.getParentFile().exists() && !file.getParentFile().mkdirs()) || !file.createNewFile())) {
				throw new IOException("Couldn't create Contrast settings file");
			}
			if (file.isDirectory() || !file.canWrite()) {
				throw new IOException("Can't write Contrast settings file");
			}
			
			// store writes the header text as a comment, then a date comment, then each key=value
			// pair.
			properties.store(new FileOutputStream(file), fileHeaderComment);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void resetSettings() {
		File settingsFile = getSettingsFile();
		// delete returns false both when the file is absent and when removal fails, so a reset
		// with no file also prints the error.
		boolean deleted = settingsFile.delete();
		if (!deleted) {
			System.err.println("Couldn't delete Contrast settings file");
		}
	}
	
	private void printOverrides() {
		try {
			Properties properties = loadProperties(false);
			// null means no file exists, because loadProperties(false) never creates one; an
			// existing empty file gives size 0.
			if (properties == null || properties.size() == 0) {
				System.out.println("No overrides");
			} else {
				for (Object key : properties.keySet()) {
					String value = properties.getProperty((String) key);
					System.out.println(key + " = " + value);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Values come from the file rather than through applyOverrides, so each is checked again here;
	 * an unknown key or invalid value leaves config unchanged with no message.
	 */
	public void applyOverride(String key, String value, ContrastConfig config) {
		if (consoleKey.equalsIgnoreCase(key) && isBooleanValue(value)) {
			config.setToConsole(toBoolean(value));
		} else if (enabledKey.equalsIgnoreCase(key) && isBooleanValue(value)) {
			config.setEnabled(toBoolean(value));
		} else if (logLevelKey.equalsIgnoreCase(key) && isValidLogLevel(value)) {
			// NOTE: do not override log level if it was set via command-line
			if (!isContrastLogSet()) {
				config.setLogLevel(value);
			}
		} else if (logFileKey.equalsIgnoreCase(key) && isValidLogFile(value)) {
			// NOTE: do not override log file if it was set via command-line
			if (!isContrastLogSet()) {
				config.setLogFile(value);
			}
		} else if (proxyKey.equalsIgnoreCase(key) && isValidProxy(value)) {
			// The proxy pattern allows exactly one colon and a digits-only port, so pair has two
			// elements; parseInt still throws NumberFormatException for a port beyond int range.
			String[] pair = value.split(":");
			String host = pair[0];
			int port = Integer.parseInt(pair[1]);
			config.setProxyHost(host);
			config.setProxyPort(port);
		} else if (teamServerKey.equalsIgnoreCase(key) && isValidUrl(value)) {
			config.setTeamServerUrl(value);
		}
	}

	private boolean isContrastLogSet() {
		// Any value of contrast.log, even an empty string, counts as set and keeps both the log
		// level and the log file from the overrides file.
		boolean contrastLogSet = (PrivilegedProperties.getSystemProperty("contrast.log") != null);
		return contrastLogSet;
	}

	private boolean toBoolean(String value) {
		// Other values accepted by isBooleanValue (no, false, off) become false.
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
	}

	/**
	 * Startup entry point: reads the overrides file without creating it and applies each stored
	 * pair to config; with no file, config is left as it was.
	 */
	public static void applyToConfig(ContrastConfig config) {
		try {
			OverridesCommand cmd = new OverridesCommand();
			Properties properties = cmd.loadProperties(false);
			// Key-set iteration order is unspecified, which has no effect here because each key
			// sets a different field.
			if (properties != null) {
				@SuppressWarnings("rawtypes")
				Iterator it = properties.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					String value = (String) properties.get(key);
					cmd.applyOverride(key, value, config);
				}
			}
		} catch (IOException e) {
			System.out.println("Difficult to reach IO error when checking override values.");
			e.printStackTrace();
		}
	}

	@Override
	public String getName() {
		return "overrides";
	}

	@Override
	public String getDescription() {
		return "[help|reset|<key>=<value>] - override a setting from the Contrast engine";
	}

}
