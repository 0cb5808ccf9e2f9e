/*
 * Starts and runs the instrumentation agent. premain builds an engine, and start() then works
 * through these steps in order: it reads the manifest, parses the config and applies overrides,
 * sets up log4j, loads and customizes the default policy, registers plugins, installs the class
 * file transformer, redefines classes that are already loaded, and starts four background
 * services. The last engine to start is kept in a static field, and queueReport and
 * sendRealtimeReport reach the reporting service through it. restart() stops everything, clears
 * the plugins and runs start() again, so start() first removes the appenders and transformer from
 * the earlier run. main is a separate command-line entry that hands its arguments to a Command
 * chosen by the first argument.
 */
package com.telrenix.contrast.runtime.agent;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.commons.lang.StringUtils;
import com.telrenix.contrast.org.apache.log4j.ConsoleAppender;
import com.telrenix.contrast.org.apache.log4j.FileAppender;
import com.telrenix.contrast.org.apache.log4j.Level;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.apache.log4j.PatternLayout;
import com.telrenix.contrast.org.apache.log4j.varia.NullAppender;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.CacheSettings;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.cache.CacheStore;
import com.telrenix.contrast.runtime.agent.command.BootstrapJarCommand;
import com.telrenix.contrast.runtime.agent.command.Command;
import com.telrenix.contrast.runtime.agent.command.DiagnosticCommand;
import com.telrenix.contrast.runtime.agent.command.HelpCommand;
import com.telrenix.contrast.runtime.agent.command.InfoCommand;
import com.telrenix.contrast.runtime.agent.command.InstallCommand;
import com.telrenix.contrast.runtime.agent.command.OverridesCommand;
import com.telrenix.contrast.runtime.agent.command.PolicyCommand;
import com.telrenix.contrast.runtime.agent.command.VerifyCommand;
import com.telrenix.contrast.runtime.agent.control.EngineControl;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.plugins.LifecycleListener;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.agent.services.ApplicationUpdateService;
import com.telrenix.contrast.runtime.agent.services.BackgroundService;
import com.telrenix.contrast.runtime.agent.services.ConfigWatcherService;
import com.telrenix.contrast.runtime.agent.services.ReportingService;
import com.telrenix.contrast.runtime.agent.services.ZombieService;
import com.telrenix.contrast.runtime.agent.services.reporting.LocalHttpReporter;
import com.telrenix.contrast.runtime.agent.services.reporting.Report;
import com.telrenix.contrast.runtime.config.ConfigParser;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.container.ServerDetector;
import com.telrenix.contrast.runtime.policy.ContrastPolicy;
import com.telrenix.contrast.runtime.policy.PolicyException;
import com.telrenix.contrast.runtime.policy.PolicyParser;
import com.telrenix.contrast.runtime.policy.rules.custom.CustomRules;
import com.telrenix.contrast.runtime.transport.HttpResponseData;
import com.telrenix.contrast.runtime.util.BlacklistLoader;
import com.telrenix.contrast.runtime.util.ConsoleLog;
import com.telrenix.contrast.runtime.util.IOUtil;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.SslConfigChecker;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

@DontObfuscate
public class ContrastEngine {

	/**
	 * Static, so the banner and the dump of system properties appear once per JVM, even across
	 * restarts.
	 */
	private static boolean bannerShown = false;
	/**
	 * Set partway through start(), before the config is read, so it stays set even when startup
	 * returns early or fails.
	 */
	private static ContrastEngine current = null;

	/**
	 * These are assigned only near the end of a successful start(); until then they are null.
	 */
	private ReportingService reportService;
	private ConfigWatcherService configService;
	private ApplicationUpdateService agentService;
	private ZombieService monitorService;

	/**
	 * Filled in the order config watcher, update, reporting, zombie; the services are started in
	 * that order, and stop() walks the list in the same order.
	 */
	List<BackgroundService> services;

	private Instrumentation instrumentation;
	private ServerDetector serverType;
	private String configPath;

	private Manifest manifest;

	private List<ContrastPlugin> plugins;

	/**
	 * Both flags are fixed at construction and are read only by shouldTransform to apply
	 * JVM-specific bans.
	 */
	private boolean ibmJ9;

	private boolean jRockit;

	/**
	 * These hold the log4j system properties found before start() changed them;
	 * restoreLog4jSettings puts them back.
	 */
	private String log4jConfigurationOverride;

	private String log4jInitOverride;

	/**
	 * Kept so that a rerun of start() can remove the earlier transformer before it installs a new
	 * one.
	 */
	private ContrastClassFileTransformer transformer;

	public Instrumentation getInst() {
		return instrumentation;
	}

	/**
	 * Returns null until some engine has reached the assignment in start().
	 */
	public static ContrastEngine instance() {
		return current;
	}

	/**
	 * main passes null for both arguments, because it never instruments anything.
	 */
	public ContrastEngine(String configPath, Instrumentation inst) {
		this.configPath = configPath;
		this.instrumentation = inst;
		this.plugins = new ArrayList<ContrastPlugin>();
		this.ibmJ9 = SslConfigChecker.isIbmOrJ9Jvm();
		this.jRockit = SslConfigChecker.isJRockit();
	}

	public void start() throws IOException {

		// Must run first: getManifestValue reads the manifest field, which is null until
		// loadManifest sets it.
		loadManifest();
		buildVersion = getManifestValue(BUILD_ATTRIBUTE);

		ConsoleLog.logInfo("Starting Contrast (build " + buildVersion + ") Pat. 8,458,789 B2");
		// A settings directory that can't be used is only reported; startup carries on.
		ensureSettingsDir();

		if (SslConfigChecker.isTrackedSupported()) {
			ConsoleLog.logInfo("Using bootstrapped enhancement! Speed powerup enabled.");
		} else {
			ConsoleLog.logInfo("Not using bootstrap performance enhancements! Speed powerup disabled.");
		}

		current = this;

		warnIfWindowsJava7();
		// This sets log4j.defaultInitOverride to true so log4j skips its default configuration
		// while the agent sets up logging; the finally block restores it.
		saveLog4jSettings();

		// disable all logging output to console until we set the log level
		final Logger rootLogger = Logger.getRootLogger();
		// The root logger is held at ERROR, with a NullAppender attached, until the configured
		// level is known.
		rootLogger.setLevel(Level.toLevel("ERROR"));
		rootLogger.setAdditivity(false);
		NullAppender nullAppender = new NullAppender();
		rootLogger.addAppender(nullAppender);

		final Logger logger = Logger.getLogger("com.telrenix.contrast");
		Contrast.setStatus("Starting up");

		ConfigStreamLoader configLoader = new ConfigStreamLoader();
		InputStream configStream = configLoader.openConfigStream(this.configPath, true);

		try {

			serverType = ServerDetector.detect();

			ContrastConfig config = ConfigParser.parse(configStream, true);
			// The stream is closed right after parsing, and user overrides are then applied on top
			// of the parsed values.
			IOUtils.closeQuietly(configStream);

			// apply the user's overrides to the config
			OverridesCommand.applyToConfig(config);

			String logLevel = config.getLogLevelStr();

			// allow log level to be overridden
			String contrastLog = PrivilegedProperties.getSystemProperty("contrast.log");
			// contrast.log forces debug level and a log file. contrast.level is checked after it,
			// so it wins: with -Dcontrast.log=a.log -Dcontrast.level=warn, logs go to a.log at
			// warn.
			if (contrastLog != null) {
				logLevel = "debug";
				config.setLogLevel(1);
				config.setLogFile(contrastLog);
				ConsoleLog.logInfo("Writing logs to " + contrastLog);
			}
			String contrastLevel = PrivilegedProperties.getSystemProperty("contrast.level");
			if (contrastLevel != null) {
				config.setLogLevel(contrastLevel);
				logLevel = contrastLevel;
				ConsoleLog.logInfo("Log level set to: " + contrastLevel);
			}

			// make config available statically to the engine
			Contrast.setConfig(config);

			// if not enabled, exit early
			if (!config.isEnabled()) {
				// An early return here still runs the finally block that restores the log4j
				// properties, but it starts no transformer and no services.
				ConsoleLog.logInfo("User has turned Contrast off in overrides.");
				ConsoleLog.logInfo("To re-enable Contrast, please edit or delete $HOME/.contrast.");
				return;
			}

			// The log file path, which may be the one contrast.log set above.
			String policyLog = config.getLogFile();

			// log4j's Level.toLevel turns a level name it doesn't recognize into DEBUG.
			rootLogger.setLevel(Level.toLevel(logLevel));
			PatternLayout layout = new PatternLayout(LOG_PATTERN);

			// restart() runs start() again: the earlier appenders make way.
			logger.removeAllAppenders();
			// Appenders go on the "com.telrenix.contrast" logger, not root; console and file
			// can both be active.
			if (config.isToConsole()) {
				// The console and file appenders share one layout and can both be active at once.
				ConsoleAppender consoleAppender = new ConsoleAppender(layout);
				logger.addAppender(consoleAppender);
				logger.removeAppender(nullAppender);
			}

			// add file appender if need be
			if (!StringUtils.isEmpty(policyLog)) {
				// This constructor opens the file; if that fails, the IOException ends startup
				// through the Throwable catch below.
				FileAppender appender = new FileAppender(layout, policyLog);
				logger.addAppender(appender);
				logger.removeAppender(nullAppender);
			}

			// only get logger here, so changes get picked up
			log = Logger.getLogger(ContrastEngine.class);

			// provide the logger to the SSL checker
			SslConfigChecker.initLogger();
			// These loggers are fetched only after the appenders are in place, so they write to
			// the configured outputs.
			ApplicationManager.initLogger();

			if (!bannerShown) {
				bannerShown = true;

				log.info("--PROPRIETARY--");
				log.info("Contrast Runtime Engine");
				log.info("Copyright (C) 2012");
				log.info("Pat. 8,458,789 B2");
				log.info("Example Vendor, Inc.");
				log.info("All Rights Reserved");
				log.info("https://www.vendor.example/\n");
				log.info("Java Version: " + PrivilegedProperties.getSystemProperty("java.vendor") + " :: "
						+ PrivilegedProperties.getSystemProperty("java.version"));
				log.info("Starting Contrast!");

				// All system properties are logged at info level, one line each, with a tab
				// between key and value.
				Properties properties = System.getProperties();
				for (Map.Entry<Object, Object> entry : properties.entrySet()) {
					log.info("  " + entry.getKey() + "\t " + entry.getValue());
				}
			}

			// Whether the reporting URL and user are logged depends on whether a config was
			// provided.
			if (!config.isNotProvided()) {
				log.info("Reporting to " + config.getTeamServerUrl());
				log.info("Reporting as user " + config.getUserId());
			} else {
				log.info("Config not provided. Not reporting to TeamServer.");
			}

			PolicyLoader policyLoader = new PolicyLoader();
			// A null holder means no policy could be loaded; startup stops before any transformer
			// or service exists.
			PolicyHolder holder = policyLoader.loadPolicy(config, buildVersion);
			if (holder == null) {
				return;
			}
			LocalHttpReporter.sendStartupHello(serverType);

			CustomRules rules = null;
			// The helper blob is JSON for CustomRules. The count logged is disabled rules +
			// sanitizers + validators, so 2 + 3 + 1 gives 6.
			if (!StringUtil.isEmpty(holder.getHelperBlob())) {
				log.debug("Parsing Level 1 rules from server");
				rules = CustomRules.fromJson(holder.getHelperBlob());
				int totalCustomizations = rules.getDisabledRules().size() + rules.getSanitizers().size()
						+ rules.getValidators().size();
				log.debug("Level 1 rules parsed. Total customizations: " + totalCustomizations);
			} else {
				log.info("No Level 1 rules retrieved from server.");
			}

			// parse the policies and pick the default one
			Map<String, ContrastPolicy> policyMap = PolicyParser.parsePolicies(holder.getPolicyBytes(),
					holder.isPrepackaged());
			// Only the policy under the key "$default.policy$" is used; if it is missing, nothing
			// is instrumented.
			ContrastPolicy policy = policyMap.get("$default.policy$");

			if (policy == null) {
				log.error("Couldn't find any suitable policies, only reporting to local listeners (e.g., Eclipse Plugin).");
				ConsoleLog
						.logInfo("[!] Couldn't find any suitable policies, only reporting to local listeners (e.g., Eclipse Plugin).");
				return;
			}

			// apply any customizations from server
			if (rules != null) {

				// Customizations are applied unless the system property
				// contrast.customizations.ignore is true, as StringUtil.isTrue reads it.
				if (!StringUtil.isTrue(PrivilegedProperties
						.getSystemProperty("contrast.customizations.ignore"))) {
					log.info("Applying rule customizations...");
					policy.applyCustomizations(rules);
					log.info("Done applying rule customizations.");
				} else {
					ConsoleLog
							.logInfo("Ignoring customizations from TeamServer (-Dcontrast.customizations.ignore enabled)");
				}

			} else {
				log.info("No rule customizations detected");
			}

			// The policy is cached before it is published to Contrast and EventController.
			policy.cache();

			// store policy in the Contrast class
			Contrast.setPolicy(policy);

			EventController.policyInitialized(policy);

			ConsoleLog.logInfo("Initializing Contrast. This could take a few minutes...");
			// register the configured plugins
			for (String plugin : config.getPlugins()) {
				log.debug("Initializing plugin: " + plugin);

				try {
					ContrastPlugin contrastPlugin = (ContrastPlugin) Class.forName(plugin).newInstance();
					registerPlugin(contrastPlugin);
				} catch (ClassNotFoundException e) {
					log.error("Couldn't find plugin class " + plugin, e);
				}
			}

			List<String> blacklist = BlacklistLoader.readBlacklist();

			// A null blacklist is counted as zero entries.
			int blacklistCount = (blacklist != null) ? blacklist.size() : 0;
			log.debug("Blacklist size: " + blacklistCount);

			log.trace("Exercising classes to prevent ClassCircularity");
			// restart() runs start() again: the earlier transformer makes way for the new one
			if (transformer != null) {
				instrumentation.removeTransformer(transformer);
			}
			transformer = new ContrastClassFileTransformer(plugins, blacklist);
			// Runs before addTransformer, so classes the transforming path needs are already
			// loaded and are not handed to the transformer in the middle of a transform.
			preloadJdkClasses();

			log.trace("Adding the transformer");
			// The single-argument addTransformer registers a transformer that does not support
			// retransformation; classes already loaded are handled later through redefineClasses,
			// which also calls registered transformers.
			instrumentation.addTransformer(transformer);

			// scan the runtime jar
			try {
				// A failed scan of the runtime jar is only logged.
				File runtime = findRuntimeJar();
				if (runtime != null) {
					log.debug("Scanning runtime: " + runtime.getPath());
					CodeSourceRegistry.scanFile(runtime);
				} else {
					log.warn("No runtime (rt.jar/classes.jar) was found");
				}
			} catch (Exception e) {
				log.error("Problem scanning runtime jar", e);
			}

			log.debug("Retransforming classes with transformer now installed");
			List<Class> toTransform = new ArrayList<Class>();
			// Array, synthetic and interface classes are skipped, and every other loaded class
			// goes through shouldTransform.
			for (Class clazz : instrumentation.getAllLoadedClasses()) {

				if (clazz.isArray() || clazz.isSynthetic()) {
					continue;
				} else if (clazz.isInterface()) {
					continue;
				} else if (shouldTransform(clazz)) {
					toTransform.add(clazz);
				}
			}

			// always redefine these writer and reader classes as well
			toTransform.add(PrintWriter.class);
			// These are added after the filter, so shouldTransform's bans are not applied to these
			// writer and reader classes.
			toTransform.add(StringWriter.class);
			toTransform.add(StringReader.class);
			toTransform.add(LineNumberReader.class);

			CacheStore cache = null;
			// The cache is keyed by build version and policy, and it is attached to the
			// transformer before the redefinition loop so those redefinitions can use it.
			if (CacheSettings.isCacheEnabled()) {
				// attempt to read from cache
				log.info("Loading startup cache..");
				cache = new CacheStore(buildVersion, policy);
				cache.load();
				log.info("Read " + cache.size() + " entries from cache");
				transformer.setCache(cache);
			}

			// Classes are redefined one at a time, so one failure is logged and the loop goes on
			// to the next class.
			for (Class type : toTransform) {

				try {
					log.debug("Transforming " + type.getName());
					redefineClass(type);
				} catch (Exception e) {
					log.error("Problem transforming class + " + type.getName(), e);
				}
			}

			log.info("Installing Contrast plugins...");
			// Plugins receive onStart only after the existing classes have been redefined.
			for (ContrastPlugin plugin : plugins) {
				LifecycleListener listener = plugin.getLifecycleEventListener();
				if (listener != null) {
					listener.onStart(this);
				}
			}

			configService = new ConfigWatcherService();
			agentService = new ApplicationUpdateService();
			reportService = new ReportingService(serverType);

			monitorService = new ZombieService();
			services = new ArrayList<BackgroundService>();
			services.add(configService);
			services.add(agentService);
			services.add(reportService);
			services.add(monitorService);

			for (BackgroundService service : services) {
				service.start(instrumentation, plugins);
			}

			// <jmx enabled="true">: the engine's control operations are offered to JMX clients
			if (config.isEnableRemoteAdmin()) {
				// Registered only when the config enables remote admin.
				EngineControl.register();
			}

			ConsoleLog.logInfo("Starting JVM...");
			// The status becomes Active only when every step above has succeeded.
			Contrast.setStatus("Active");

		} catch (PolicyException e) {
			ConsoleLog
					.logError("Error reading Contrast configuration or policy. Are you sure your XML is right? Continuing without Contrast.");
			e.printStackTrace(System.err);
		} catch (Throwable e) {
			// Any other failure, including Errors, is caught here so the host application keeps
			// running; the stack trace goes to stderr and to ConsoleLog.
			e.printStackTrace();
			// Capture the stack trace as a string.
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String stackTrace = errors.toString();
			ConsoleLog.logError("Unexpected error starting up Contrast. Continuing without Contrast. Exception message [1]: "
					+ stackTrace);
			e.printStackTrace(System.err);
			ConsoleLog.logInfo("Unexpected error starting up Contrast. Continuing without Contrast. Exception message [2]:  "
					+ stackTrace);
		} finally {
			// Runs on every exit from the try, including the early returns above.
			restoreLog4jSettings();
		}
	}

	private void ensureSettingsDir() {
		try {
			// Passes true to getSettingsDir; any exception is turned into a console message asking
			// for $HOME/.contrast or $TMP/.contrast.
			Contrast.getSettingsDir(true);
		} catch (Exception e) {
			ConsoleLog
					.logError("Couldn't use $HOME/.contrast or $TMP/.contrast. Please make these directories and give them the necessary permissions.");
		}
	}

	/**
	 * Checks three places in order: java.home/lib/rt.jar, then java.home/jre/lib/rt.jar, then
	 * ../Classes/classes.jar on OS X. It returns null when none exists, as on JDKs that ship
	 * without rt.jar.
	 */
	private File findRuntimeJar() {

		String javaHome = PrivilegedProperties.getSystemProperty("java.home");

		// first test Oracle version
		File oracleJar = new File(javaHome + File.separatorChar + "lib" + File.separatorChar + "rt.jar");
		if (oracleJar.exists()) {
			return oracleJar;
		}

		// then test IBM version
		File ibmJar = new File(javaHome + File.separatorChar + "jre" + File.separatorChar + "lib" + File.separatorChar
				+ "rt.jar");
		if (ibmJar.exists()) {
			return ibmJar;
		}

		// then test for OS X weirdness
		String osName = PrivilegedProperties.getSystemProperty("os.name");
		if (osName != null && osName.contains("OS X")) {
			File osXJar = new File(javaHome + "/../Classes/classes.jar");
			if (osXJar.exists()) {
				return osXJar;
			}
		}

		// nothing found
		return null;
	}

	/**
	 * Records both log4j properties before changing them; only the init override is changed here.
	 */
	private void saveLog4jSettings() {
		log4jInitOverride = PrivilegedProperties.getSystemProperty(LOG4J_INIT_OVERRIDE_KEY);
		log4jConfigurationOverride = PrivilegedProperties.getSystemProperty(LOG4J_CONFIGURATION_KEY);

		PrivilegedProperties.setSystemProperty(LOG4J_INIT_OVERRIDE_KEY, "true");
	}

	/**
	 * An init override that was absent before is set to "false" rather than removed.
	 * log4j.configuration is written back only if it had a value before.
	 */
	private void restoreLog4jSettings() {
		if (log4jInitOverride != null) {
			PrivilegedProperties.setSystemProperty(LOG4J_INIT_OVERRIDE_KEY, log4jInitOverride);
		} else {
			PrivilegedProperties.setSystemProperty(LOG4J_INIT_OVERRIDE_KEY, "false");
		}

		if (log4jConfigurationOverride != null) {
			PrivilegedProperties.setSystemProperty(LOG4J_CONFIGURATION_KEY, log4jConfigurationOverride);
		}
	}

	// redefines an already loaded class from its bytecode on disk
	private void redefineClass(Class<?> clazz) {
		String name = clazz.getName();

		// If no bytecode is found for the class name, the class is logged and left as it is.
		byte[] targetByteCode = IOUtil.getBytecodeFromSystem(name);
		if (targetByteCode == null) {
			log.error("Couldn't find bytecode on disk for " + name);
			return;
		}

		try {
			ClassDefinition classDefinition = new ClassDefinition(clazz, targetByteCode);
			log.debug("Redefining primordial " + name);
			// Redefinition passes the class through the registered transformers, including this
			// engine's transformer.
			instrumentation.redefineClasses(classDefinition);
			log.debug("Successfully redefined primordial class " + name);

		} catch (Throwable e) {
			// Every failure, Errors included, is reduced to this one log line, and the exception
			// itself is not logged.
			log.error("Error transforming primordial class " + name);
		}
	}

	// skips Contrast classes, java.lang classes outside the allowed list,
	// banned packages and JVM-specific bans
	private boolean shouldTransform(Class<?> clazz) {
		String className = clazz.getName();

		// Classes under the agent's own package prefix are let through only when the name contains
		// all three of .test., .hub. and .teamserver.
		if (className.startsWith("com.telrenix.contrast")) {
			if (className.contains(".test.") && className.contains(".hub.")
					&& className.contains(".teamserver.")) {
				// let these through
			} else {
				log.debug("Skipping Contrast class " + className);
				return false;
			}
		}

		if (className.startsWith("java.lang.")) {
			// Only the names in ALLOWED_JAVA_LANG_CLASSES pass; java.lang.System passes this check
			// but is still banned later on J9.
			if (StringUtil.contains(ALLOWED_JAVA_LANG_CLASSES, className)) {
				// we'll allow these
			} else {
				log.debug("Skipping unallowed java/lang class " + className);
				return false;
			}
		}

		// do not transform banned packages
		if (StringUtil.startsWithAny(BANNED_PACKAGES, className)) {
			log.debug("Skipping class due to banned package: " + className);
			return false;
		}

		// do not transform IBM J9 bans
		if (ibmJ9) {
			if (StringUtil.contains(IBM_J9_BANNED_CLASSES, className)) {
				log.debug("Skipping " + className + " due to IBM J9 ban");
				return false;
			}
		}

		if (jRockit) {
			if (StringUtil.startsWithAny(JROCKIT_BANNED_PACKAGES, className)) {
				log.debug("Skipping " + className + "due to JRockit ban");
				return false;
			}
		}

		log.debug("Adding " + className + " to list of transformable classes");
		return true;
	}

	// runs a trial transform of String and touches classes up front so they
	// are already loaded once the transformer is installed
	private void preloadJdkClasses() {

		try {
			{
				// Runs a trial transform of String's bytecode so the classes the transform path
				// needs load now; a class format error is logged and the other warm-ups still run.
				byte[] targetByteCode = IOUtil.getBytecodeFromSystem("java.lang.String");

				ClassLoader loader = String.class.getClassLoader();
				ProtectionDomain domain = String.class.getProtectionDomain();

				log.debug("Pre-transforming java/lang/String to load necessary classes");
				transformer.transform(loader, "java/lang/String", String.class, domain,
						targetByteCode);
				log.debug("Successfully parsed and weaved java/lang/String during trial run");
			}

		} catch (IllegalClassFormatException e) {
			log.error("Problem pre-loading classes during preloadTransformingClasses()", e);
		}

		// Touching these classes, and the MD5 digest, stack-trace printing and XML parsing below,
		// loads them before the transformer is installed.
		Policy.class.getName();
		loadClassQuietly("sun.security.rsa.SunRsaSign");
		loadClassQuietly("com.sun.org.apache.xpath.internal.objects.XString");

		// we need to clear the trace state here so things don't get pre-traced
		EventController.clearTraceMap();

		try {
			MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// ignore
		}

		Character.valueOf('/');
		StringWriter stringWriter = new StringWriter();
		Throwable throwable = new Throwable();
		throwable.printStackTrace(new PrintWriter(stringWriter));

		try {
			// Parsing a tiny XML document loads the JAXP parser classes; any failure is ignored.
			String fake = "<?xml version=\"1.0\"?><foo/>";
			InputStream input = new ByteArrayInputStream(fake.getBytes());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			docBuilder = dbf.newDocumentBuilder();
			docBuilder.parse(input);
		} catch (Throwable e) {
			// ignore
		}
	}

	/**
	 * The class may not exist on every JVM, so a missing one is ignored.
	 */
	private void loadClassQuietly(String className) {
		try {
			Class.forName(className);
		} catch (ClassNotFoundException e) {
			// do nothing
		}
	}

	private void warnIfWindowsJava7() {
		String osName = PrivilegedProperties.getSystemProperty("os.name");
		String version = PrivilegedProperties.getSystemProperty("java.version");
		String v4Stack = PrivilegedProperties.getSystemProperty("java.net.preferIPv4Stack");

		// Warns when the OS name contains "Windows", the version contains "1.7" and
		// java.net.preferIPv4Stack is unset.
		if (osName.contains("Windows") && version.contains("1.7") && v4Stack == null) {
			ConsoleLog.logInfo(IPV4_WARNING);
		}
	}

	void loadManifest() throws IOException {
		String agentClassName = ContrastEngine.class.getSimpleName();
		URL url = ContrastEngine.class.getResource(agentClassName + ".class");

		// When this class was loaded from a jar, the jar's manifest is used. Otherwise
		// /META-INF/MANIFEST.MF is read from the class path, and its build attribute is set to
		// "unknown".
		if (url.openConnection() instanceof JarURLConnection) {
			JarURLConnection conn = (JarURLConnection) url.openConnection();
			this.manifest = conn.getManifest();
		} else {
			this.manifest = new Manifest(this.getClass().getResourceAsStream("/META-INF/MANIFEST.MF"));
			this.manifest.getMainAttributes().putValue(BUILD_ATTRIBUTE, "unknown");
		}
	}

	/**
	 * Returns null when the manifest has no such main attribute.
	 */
	private String getManifestValue(String key) {
		return manifest.getMainAttributes().getValue(key);
	}

	public void restart() throws Exception {
		// Plugins get onStop first. stop() then sends them onReset and stops the services, and
		// only after that is the plugin list cleared for start() to fill again.
		for (ContrastPlugin plugin : this.plugins) {
			LifecycleListener lifecycleListener = plugin.getLifecycleEventListener();

			if (lifecycleListener != null) {
				lifecycleListener.onStop(this);
			}
		}
		stop();
		// start() registers the configured plugins again
		plugins.clear();
		start();
	}

	/**
	 * Leaves the transformer installed; only a later start() removes it.
	 */
	public void stop() throws Exception {
		Contrast.setStatus("Shutting down");

		for (ContrastPlugin plugin : plugins) {
			LifecycleListener lifecycleListener = plugin.getLifecycleEventListener();
			if (lifecycleListener != null) {
				lifecycleListener.onReset(this);
			}
		}

		for (BackgroundService service : services) {
			service.stop();
		}

		Contrast.setStatus("Inactive");
	}

	public void registerPlugin(ContrastPlugin plugin) {
		plugins.add(plugin);
	}

	/**
	 * Depends on current, and on current's reporting service, which is set only when start()
	 * reaches the step that creates the services.
	 */
	public static void queueReport(Report report) {
		current.reportService.submitReport(report);
	}

	public static HttpResponseData sendRealtimeReport(Report report) {
		return current.reportService.sendReport(report);
	}

	/**
	 * Agent entry (-javaagent). Nothing may escape, so a failure is printed and the application
	 * runs on without the agent.
	 */
	public static void premain(String args, Instrumentation inst) {
		try {
			new ContrastEngine(args, inst).start();
		} catch (Throwable t) {
			System.err.println("Contrast failed to start, continuing without it: " + t);
		}
	}

	/**
	 * Reads the prepackaged config, applies overrides and logs WARN and above to the console, then
	 * runs one command; no instrumentation is involved.
	 */
	public static void main(String[] args) throws IOException {
		ContrastEngine eng = new ContrastEngine(null, null);

		eng.loadManifest();
		buildVersion = eng.getManifestValue(BUILD_ATTRIBUTE);
		System.out.println("*** Contrast Agent (version " + buildVersion + ")");

		ConfigStreamLoader configLoader = new ConfigStreamLoader();
		InputStream configStream = configLoader.openConfigStream(null, false);
		ContrastConfig config = null;
		try {
			// A config that can't be parsed ends the tool before any command runs.
			config = ConfigParser.parse(configStream, false);
		} catch (PolicyException e) {
			ConsoleLog.logInfo("Problem reading pre-packaged config. Continuing without Contrast.");
			e.printStackTrace();
			return;
		}

		Contrast.setConfig(config);
		IOUtils.closeQuietly(configStream);
		OverridesCommand.applyToConfig(config);

		Logger rootLogger = Logger.getRootLogger();
		rootLogger.setLevel(Level.WARN);
		rootLogger.setAdditivity(false);

		PatternLayout layout = new PatternLayout(LOG_PATTERN);
		ConsoleAppender consoleAppender = new ConsoleAppender(layout);
		rootLogger.addAppender(consoleAppender);

		// Install things
		if (args.length == 0) {
			InstallCommand command = new InstallCommand();
			command.execute(ObjectShare.EMPTY_STRING_ARRAY);
			return;
		} else if ("help".equals(args[0])) {
			HelpCommand command = new HelpCommand();
			command.execute(ObjectShare.EMPTY_STRING_ARRAY);
			return;
		}

		Map<String, Command> commands = new HashMap<String, Command>();
		commands.put("diagnostic", new DiagnosticCommand());
		commands.put("help", new HelpCommand());
		commands.put("info", new InfoCommand());
		commands.put("verify", new VerifyCommand());
		commands.put("install", new InstallCommand());
		commands.put("overrides", new OverridesCommand());
		commands.put("policy", new PolicyCommand());
		commands.put("bootstrap", new BootstrapJarCommand());

		Command command = commands.get(args[0]);
		// An unknown command name prints an error and then the help text.
		if (command == null) {
			System.err.println("[!] Unknown command.");
			new HelpCommand().execute(ObjectShare.EMPTY_STRING_ARRAY);
			return;
		}

		// The command gets the arguments after its name, so ["policy", "a", "b"] becomes ["a",
		// "b"].
		String[] copy = new String[args.length - 1];
		System.arraycopy(args, 1, copy, 0, args.length - 1);
		command.execute(copy);
	}

	public ServerDetector getServerType() {
		return serverType;
	}

	/**
	 * Null until start() or main has read the manifest.
	 */
	public static String getVersion() {
		return buildVersion;
	}

	/**
	 * Only these java.lang classes pass shouldTransform.
	 */
	private static String[] ALLOWED_JAVA_LANG_CLASSES = { "java.lang.String", "java.lang.StringBuilder",
			"java.lang.StringBuffer", "java.lang.AbstractStringBuilder", "java.lang.Runtime",
			"java.lang.System", "java.lang.Integer", "java.lang.Runnable" };
	/**
	 * Classes whose names start with any of these prefixes are never transformed.
	 */
	private static String[] BANNED_PACKAGES = new String[] { "com.ibm.lang", "com.ibm.jvm",
			"com.ibm.oti" };
	/**
	 * Applied only when the constructor detected an IBM or J9 JVM.
	 */
	private static String[] IBM_J9_BANNED_CLASSES = new String[] { "java.net.InetAddress",
			"java.lang.System", "java.lang.Object" };
	private static String[] JROCKIT_BANNED_PACKAGES = new String[] { "jrockit" };
	/**
	 * Static and shared by every engine; each start() or main run sets it again.
	 */
	private static String buildVersion = null;
	private final static String LOG4J_INIT_OVERRIDE_KEY = "log4j.defaultInitOverride";
	private final static String LOG4J_CONFIGURATION_KEY = "log4j.configuration";

	/**
	 * Assigned in start() once the appenders are set up; every private method that logs is called
	 * only after that point.
	 */
	private static Logger log = null;

	private static final String BUILD_ATTRIBUTE = "Implementation-Build";
	private static final String IPV4_WARNING = "WARNING! Windows users on Java7 may have to set the '-Djava.net.preferIPv4Stack' system property for Contrast to report issues";
	/**
	 * Each line shows date, thread, the last part of the logger name, level and message.
	 */
	private static final String LOG_PATTERN = "%d [%t %c{1}] %p - %m%n";
}
