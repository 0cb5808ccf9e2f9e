package com.telrenix.contrast.runtime.agent.apps.profiling;

/**
 * Result of a profiled class load: the match status and whether a technology or application class was found. See
 * {@link ProfiledApplication#onNewClassLoad(String, ClassLoader, java.security.ProtectionDomain)}
 */

public class ClassLoadResult {

	/**
	 * Null until onNewClassLoad sets it, which it always does first, with NOTMATCH.
	 */
	public MatchStatus status;

	/*
	 * Whether this class load found a new technology or matched the application's classes
	 */
	public boolean technologyFound;

	public enum MatchStatus {
		/**
		 * DEFFERED means the load was queued for replay, not judged.
		 */
		MATCH, DEFFERED, NOTMATCH;
	}

}
