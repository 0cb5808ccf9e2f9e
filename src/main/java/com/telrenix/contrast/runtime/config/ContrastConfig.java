/*
 * A mutable settings holder: ConfigParser's element parsers and later overrides call the setters,
 * and the rest of the agent reads the getters. Field initializers supply the defaults used when no
 * config is given: enabled, info logging, local results never saved, some stack traces, the two
 * built-in plugins and a 60-second duplicate delay. A few values are derived rather than stored:
 * URLs are joined onto the server URL, log levels convert between names and indexes, the VM ID is
 * built lazily, and hotpatches are matched by a CRC32 of the class bytes.
 */
package com.telrenix.contrast.runtime.config;

import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.record.AgentRecord;
import com.telrenix.contrast.runtime.config.parsers.VmIdParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * The agent's configuration, filled in by ConfigParser and the overrides. The defaults let the
 * engine run when no config was supplied.
 */
public class ContrastConfig {

	public enum SaveReportMode { Always, OnError, Never }

	public enum SaveStacktraces { All, Some, None }

	public enum AuthenticationType { Basic, Digest, NTLM }

	// Indexed by the Contrast.levelTrace..levelFatal values.
	private static final String[] LEVEL_NAMES = {"trace", "debug", "info", "warning", "error", "fatal"};
	/**
	 * Same order as LEVEL_NAMES, so one index converts between both spellings; log4j says WARN
	 * where the other list says warning.
	 */
	private static final String[] LOG4J_LEVEL_NAMES = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

	private boolean notProvided;
	private boolean enabled = true;

	/**
	 * Empty rather than null, so the string checks in buildUrl do not fail on null; the result
	 * still has no scheme, and buildUrl throws until a URL is set.
	 */
	private String teamServerUrl = "";
	private String userId;
	private String userKey;
	private String globalKey;

	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;
	private AuthenticationType proxyAuthenticationType;
	private String certificateFingerprint;

	/**
	 * Must stay an index from 0 to 5 into the two name arrays, which getLogLevelStr reads without
	 * a range check.
	 */
	private int logLevel = Contrast.levelInfo;
	private String logFile;
	private boolean toConsole;

	private String localPolicyFile;
	private String localResultsDir;
	private SaveReportMode localResultsMode = SaveReportMode.Never;

	private boolean saveBytecodeChanges;
	private String saveBytecodeDir;
	private SaveStacktraces saveStacks = SaveStacktraces.Some;

	private String vmId;
	/**
	 * Fully qualified class names of the plugins loaded by default; setPlugins replaces the whole
	 * array rather than adding to it.
	 */
	private String[] plugins = {
			"com.telrenix.contrast.runtime.agent.plugins.security.SecurityPlugin",
			"com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkSupportPlugin" };

	/**
	 * Keyed by dotted class name; each set holds the candidate patches for that class, told apart
	 * by the hash that findHotpatch compares.
	 */
	private Map<String, Set<AgentRecord>> hotpatches = new HashMap<String, Set<AgentRecord>>();
	private Map<String, Application> predefinedApps = new HashMap<String, Application>();
	/**
	 * Measured in seconds, per getDupeDelay; there is no setter, so it stays at 60.
	 */
	private long dupeDelay = 60;

	private boolean enableRemoteAdmin;
	private String remoteAdminPw;

	private boolean sampling;
	private int sampleBaseline;
	private int sampleRequestFrequency;
	private int sampleWindow;
	private int sampleResponseFrequency;

	public boolean isNotProvided() {
		return notProvided;
	}

	public void setNotProvided(boolean notProvided) {
		this.notProvided = notProvided;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTeamServerUrl() {
		return teamServerUrl;
	}

	public void setTeamServerUrl(String teamServerUrl) {
		this.teamServerUrl = teamServerUrl;
	}

	/**
	 * Joins the TeamServer URL and the path with exactly one slash between them.
	 */
	public URL buildUrl(String path) {
		String base = teamServerUrl.endsWith("/") ? teamServerUrl.substring(0, teamServerUrl.length() - 1) : teamServerUrl;
		String rest = path.startsWith("/") ? path.substring(1) : path;
		try {
			return new URL(base + "/" + rest);
		} catch (MalformedURLException e) {
			// The exception is unchecked, so callers need not catch it; its cause keeps the
			// MalformedURLException.
			throw new IllegalArgumentException("Bad TeamServer URL: " + base + "/" + rest, e);
		}
	}

	public URL buildHelloUrl() {
		return buildUrl("/startup/");
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public boolean isUserBasedConfig() {
		// Both the user ID and the user key must be non-empty; null and an empty string count as
		// missing alike.
		return userId != null && userId.length() > 0 && userKey != null && userKey.length() > 0;
	}

	public String getGlobalKey() {
		return globalKey;
	}

	public void setGlobalKey(String globalKey) {
		this.globalKey = globalKey;
	}

	public boolean shouldProxy() {
		// An empty host counts as no proxy; the port is not consulted.
		return proxyHost != null && proxyHost.length() > 0;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public AuthenticationType getProxyAuthenticationType() {
		return proxyAuthenticationType;
	}

	public void setProxyAuthenticationType(AuthenticationType proxyAuthenticationType) {
		this.proxyAuthenticationType = proxyAuthenticationType;
	}

	public void setCertificateFingerprint(String certificateFingerprint) {
		this.certificateFingerprint = certificateFingerprint;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * Accepts the names trace/debug/info/warning/error/fatal or the log4j names, in any case.
	 * Null or an unknown name leaves the level unchanged.
	 */
	public void setLogLevel(String level) {
		// The loop does not stop at a match, but all names are distinct, so at most one index
		// matches. equalsIgnoreCase returns false for null, which is why null leaves the level
		// unchanged. For example, "WARN" and "warning" both set 3.
		for (int i = 0; i < LEVEL_NAMES.length; i++) {
			if (LEVEL_NAMES[i].equalsIgnoreCase(level) || LOG4J_LEVEL_NAMES[i].equalsIgnoreCase(level)) {
				logLevel = i;
			}
		}
	}

	/**
	 * The log4j name of the level, for Level.toLevel.
	 */
	public String getLogLevelStr() {
		return LOG4J_LEVEL_NAMES[logLevel];
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public boolean isToConsole() {
		return toConsole;
	}

	public void setToConsole(boolean toConsole) {
		this.toConsole = toConsole;
	}

	public String getLocalPolicyFile() {
		return localPolicyFile;
	}

	public void setLocalPolicyFile(String localPolicyFile) {
		this.localPolicyFile = localPolicyFile;
	}

	public String getLocalResultsDir() {
		return localResultsDir;
	}

	public void setLocalResultsDir(String localResultsDir) {
		this.localResultsDir = localResultsDir;
	}

	public SaveReportMode getLocalResultsMode() {
		return localResultsMode;
	}

	public void setLocalResultsMode(SaveReportMode localResultsMode) {
		this.localResultsMode = localResultsMode;
	}

	public boolean isSaveBytecodeChanges() {
		return saveBytecodeChanges;
	}

	public void setSaveBytecodeChanges(boolean saveBytecodeChanges) {
		this.saveBytecodeChanges = saveBytecodeChanges;
	}

	public String getSaveBytecodeDir() {
		return saveBytecodeDir;
	}

	public void setSaveBytecodeDir(String saveBytecodeDir) {
		this.saveBytecodeDir = saveBytecodeDir;
	}

	public SaveStacktraces getSaveStacks() {
		return saveStacks;
	}

	public void setSaveStacks(SaveStacktraces saveStacks) {
		this.saveStacks = saveStacks;
	}

	/**
	 * Without a vmid element, the ID is built the way VmIdParser builds one for an empty element.
	 */
	public String getVmId() {
		// Built on first read and then cached, so every later call returns the same ID;
		// setVmId(null) makes the next read build it again.
		if (vmId == null) {
			vmId = VmIdParser.buildDefaultVmId();
		}
		return vmId;
	}

	public void setVmId(String vmId) {
		this.vmId = vmId;
	}

	public String[] getPlugins() {
		return plugins;
	}

	public void setPlugins(String[] plugins) {
		this.plugins = plugins;
	}

	/**
	 * The map is kept as given, not copied, so later changes by the caller show up in
	 * findHotpatch.
	 */
	public void setHotpatches(Map<String, Set<AgentRecord>> hotpatches) {
		this.hotpatches = hotpatches;
	}

	/**
	 * Returns the patch for the class (dotted name) whose hash equals the CRC32 of the original
	 * bytes, or null. HotpatchParser stores the hash element, a decimal long, as the timestamp;
	 * nothing else fixes the checksum, so CRC32 (the long checksum used elsewhere in the agent)
	 * is the one compared.
	 */
	public AgentRecord findHotpatch(String className, byte[] bytecode) {
		// Classes without an entry return before any bytes are checksummed, so most classes cost
		// only one map lookup.
		Set<AgentRecord> candidates = hotpatches.get(className);
		if (candidates == null) {
			return null;
		}
		// CRC32.getValue yields an unsigned 32-bit value in a long, from 0 to 4294967295, so a
		// stored hash that is negative or larger can never match.
		CRC32 crc = new CRC32();
		crc.update(bytecode);
		long checksum = crc.getValue();
		for (AgentRecord candidate : candidates) {
			// The first matching candidate wins; the set's iteration order decides between
			// candidates with the same hash.
			if (candidate.getTimestamp() == checksum) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Seconds within which a report with the same hash is not sent again.
	 */
	public long getDupeDelay() {
		return dupeDelay;
	}

	public Map<String, Application> getPredefinedApps() {
		return predefinedApps;
	}

	public Application findPredefinedAppByName(String name) {
		return predefinedApps.get(name);
	}

	/**
	 * A linear scan over all predefined apps; a null path matches no app, since apps with a null
	 * path are skipped.
	 */
	public Application findPredefinedAppByPath(String path) {
		for (Application app : predefinedApps.values()) {
			if (app.getPath() != null && app.getPath().equals(path)) {
				return app;
			}
		}
		return null;
	}

	/**
	 * These three methods give fixed answers: no class counts as custom or proxy, and line numbers
	 * never go into hashes, whatever the config says.
	 */
	public boolean isCustomClass(String className) {
		return false;
	}

	public boolean isProxyClass(String className) {
		return false;
	}

	public boolean isUseLinesNumbersInHashes() {
		return false;
	}

	public boolean isEnableRemoteAdmin() {
		return enableRemoteAdmin;
	}

	public void setEnableRemoteAdmin(boolean enableRemoteAdmin) {
		this.enableRemoteAdmin = enableRemoteAdmin;
	}

	public String getRemoteAdminPw() {
		return remoteAdminPw;
	}

	public void setRemoteAdminPw(String remoteAdminPw) {
		this.remoteAdminPw = remoteAdminPw;
	}

	/**
	 * The four sampling numbers default to 0 and are only stored here; how they are applied is
	 * left to the code that reads them.
	 */
	public boolean isSampling() {
		return sampling;
	}

	public void setSampling(boolean sampling) {
		this.sampling = sampling;
	}

	public int getSampleBaseline() {
		return sampleBaseline;
	}

	public void setSampleBaseline(int sampleBaseline) {
		this.sampleBaseline = sampleBaseline;
	}

	public int getSampleRequestFrequency() {
		return sampleRequestFrequency;
	}

	public void setSampleRequestFrequency(int sampleRequestFrequency) {
		this.sampleRequestFrequency = sampleRequestFrequency;
	}

	public int getSampleWindow() {
		return sampleWindow;
	}

	public void setSampleWindow(int sampleWindow) {
		this.sampleWindow = sampleWindow;
	}

	public int getSampleResponseFrequency() {
		return sampleResponseFrequency;
	}

	public void setSampleResponseFrequency(int sampleResponseFrequency) {
		this.sampleResponseFrequency = sampleResponseFrequency;
	}
}
