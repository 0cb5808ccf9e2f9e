package com.telrenix.contrast.runtime.agent.apps.profiling;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.CodeSourceScanner;
import com.telrenix.contrast.runtime.agent.apps.profiling.ClassLoadResult.MatchStatus;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.LibraryInfo;

import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This adds functionality to application that we require for profiling.
 */

public abstract class ProfiledApplication extends Application {

	private static final Logger LOG = LoggerFactory.getLogger(ProfiledApplication.class);

	/**
	 * Keys come from toLibraryKey, and matchLibrary looks up with the same normalization, so every
	 * put must use toLibraryKey too.
	 */
	protected ConcurrentHashMap<String, LibraryInfo> libraries = new ConcurrentHashMap<String, LibraryInfo>();

	/**
	 * Filled while profiled is false; onNewClassLoad never drains or replays it.
	 */
	protected List<PendingClassLoad> pendingClassLoads = new ArrayList<PendingClassLoad>();

	public ProfiledApplication() {
	}

	public ConcurrentHashMap<String, LibraryInfo> getLibraries() {
		return libraries;
	}

	public void setLibraries(ConcurrentHashMap<String, LibraryInfo> libraries) {
		this.libraries = libraries;
	}

	public List<PendingClassLoad> getPendingClassLoads() {
		return pendingClassLoads;
	}

	public void setPendingClassLoads(List<PendingClassLoad> pendingClassLoads) {
		this.pendingClassLoads = pendingClassLoads;
	}

	/**
	 * Builds the libraries and coverage information for the update XML.
	 */
	@Override
	public String getUpdateXML(boolean preserveBindings) {
		StringBuilder sb = new StringBuilder();
		sb.append("<libraries>");
		// The order of libraries follows map iteration, so it is not stable between calls.
		for (String key : libraries.keySet()) {
			sb.append(libraries.get(key).toXml());
		}
		sb.append("</libraries>");
		sb.append("<coverage class-loc=\"");
		// The sum is written as one attribute, for example 120 class lines plus 30 view lines
		// gives class-loc="150".
		sb.append(customClassLineCount + viewLineCount);
		sb.append("\"></coverage>");

		return sb.toString();
	}

	/**
	 * Defers class loads until the application is profiled; afterwards records technologies and library usage for the class.
	 */
	@Override
	public ClassLoadResult onNewClassLoad(String className, ClassLoader classLoader, ProtectionDomain pd) {

		/*
		 * Until the application is profiled, class loads with a class loader are saved to be replayed later.
		 */
		ClassLoadResult result = new ClassLoadResult();
		result.status = MatchStatus.NOTMATCH;
		// Loads with a null class loader are never deferred, so they are checked at once, even
		// before profiling.
		if (!profiled && classLoader != null) {

			LOG.debug("Adding {} to list of missed classload events for {}", className, getDisplayName());
			// save it as a pending event
			pendingClassLoads.add(new PendingClassLoad(className, classLoader, pd));
			// A deferred result never reports a technology.
			result.status = MatchStatus.DEFFERED;
			result.technologyFound = false;
			return result;
		}

		// first determine if this class marks a technology we haven't recorded yet
		String techName = FrameworkConstants.FRAMEWORK_NAMES.get(className);
		LOG.debug("Checking if {} is in TECH MAP", className);

		// A marker class already in loadedClassFlags adds no technology again.
		if ((techName != null) && !loadedClassFlags.containsKey(className)) {
			LOG.debug("Added technology {} to {}", techName, displayName);
			technologies.add(techName);
			loadedClassFlags.putIfAbsent(className, true);

			result.technologyFound = true;
		}

		/*
		 * Here we determine if this class belongs to one of the libraries or to the application itself.
		 */
		try {

			// A null protection domain or code source ends as NOTMATCH, though technologyFound may
			// already be true from the marker check.
			URL codeSourceLocationURL = getCodeSourceUrl(pd);

			if (codeSourceLocationURL == null) {
				LOG.debug("No code source URL available for {}", className);
				result.status = MatchStatus.NOTMATCH;
				return result;
			}

			/*
			 * Look up the library by the key derived from the code source URL.
			 */
			if (matchLibrary(className, codeSourceLocationURL)) {
				result.status = MatchStatus.MATCH;
			}

			/*
			 * Otherwise let the subclass match the class URL against the application.
			 */
			else if (matchClassUrl(className, codeSourceLocationURL)) {
				result.technologyFound = true;
				result.status = MatchStatus.MATCH;
			}

		} catch (Exception e) {
			// After an exception the status stays as set so far and the technology flag is kept.
			LOG.error("Problem profiling app", e);
		}

		return result;
	}

	/**
	 * Just checking to see if we match one of the libraries already loaded
	 * 
	 * @param className
	 *            the loaded class
	 * @param codeSourceLocationURL
	 *            where the class was loaded from
	 * @return whether a library matched
	 */
	protected boolean matchLibrary(String className, URL codeSourceLocationURL) {
		// For example, "file:/opt/App/WEB-INF/lib/a.jar/" gives the key "/web-inf/lib/a.jar".
		String key = this.toLibraryKey(codeSourceLocationURL);
		LibraryInfo libEntry = libraries.get(key);
		if (libEntry != null) {
			LOG.debug("Adding {} to library usage for lib {}", className, libEntry.getFileName());
			libEntry.addUsedClass(className);
			return true;
		} else {
			LOG.debug("The {} class was bound to {} and this didn't match {} under key = {} ({})", className, codeSourceLocationURL,
					getDisplayName(), key, key.hashCode());
			return false;
		}

	}

	public String toLibraryKey(URL classUri) {
		return normalizeKey(classUri.toString());
	}

	/**
	 * This assists in normalizing the key names related to libraries
	 * 
	 * @param key
	 *            the raw key
	 * @return the normalized key
	 */
	String normalizeKey(String key) {
		// Lowercasing lets paths that differ only in case share one key.
		key = key.toLowerCase();

		// keep only the part from the last /WEB-INF/ directory on
		int webInfIndex = key.lastIndexOf("/web-inf/");
		// Index 0 is skipped because the substring would leave the key unchanged anyway.
		if (webInfIndex > 0) {
			key = key.substring(webInfIndex);
		}

		// Only one trailing slash is removed, and only after ".jar".
		if (key.endsWith(".jar/")) {
			key = key.substring(0, key.length() - 1);
		}

		return key;
	}

	/**
	 * Get the code source location for a particular protection domain
	 * 
	 * @param pd
	 *            the protection domain, may be null
	 * @return the code source location, or null if not available
	 */
	protected URL getCodeSourceUrl(ProtectionDomain pd) {

		if (pd == null) {
			return null;
		}

		CodeSource codeSource = pd.getCodeSource();
		if (codeSource == null) {
			return null;
		}

		return codeSource.getLocation();
	}

	/**
	 * Matches the class URL against the application's own classes.
	 * 
	 * @param className
	 *            the loaded class
	 * @param codeSourceLocationURL
	 *            where the class was loaded from
	 * @return whether or not the class matched the application
	 */
	protected abstract boolean matchClassUrl(String className, URL codeSourceLocationURL);

	public abstract void handleAgentContext(CodeSourceScanner context);

}
