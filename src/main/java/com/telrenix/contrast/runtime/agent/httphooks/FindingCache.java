/*
 * Remembers when a finding was recorded, keyed by rule class name followed directly by the
 * normalized request URI. Callers can then skip re-running a rule on that URI for two minutes.
 * Entries expire lazily, since only a lookup that meets a stale entry removes it.
 */
package com.telrenix.contrast.runtime.agent.httphooks;

import com.telrenix.contrast.runtime.model.HttpRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches findings per rule and normalized URI so that the security rules
 * don't have to keep re-executing for the same URI.
 * 
 */
public class FindingCache {

	// maximum number of cached findings
	static final int MAX_ENTRIES = 1000;

	/**
	 * Maps each key to System.currentTimeMillis() at the moment addFinding ran; a repeated add for
	 * the same key just refreshes the time.
	 */
	private Map<String, Long> findings = new ConcurrentHashMap<String, Long>();

	/** Used to expire an entry */
	static final long EXPIRY_MILLIS = 1000L * 60L * 2L; // two minutes until
														// findings for an
														// individual URL
														// expires from the
														// cache

	/**
	 * Whether the cache has reached its maximum size. A full cache reports no
	 * findings and accepts no new ones.
	 */
	public boolean isFull() {
		return findings.size() >= MAX_ENTRIES;
	}

	/**
	 * Finds a finding for the request provided.
	 * 
	 * @return whether the finding cache has a finding of the type listed for
	 *         the URI specified
	 */
	public boolean hasFinding(HttpRequest requestHandle, Class<?> forRule) {
		// While full, this returns before the expiry check, so stale entries are not removed here
		// and only removeFinding shrinks a full map.
		if (isFull()) {
			return false;
		}

		// normalize otherwise two requests back to back will miss one another!
		String uri = requestHandle.getNormalizedUri();
		String key = forRule.getName() + uri;
		Long found = findings.get(key);
		if (found == null) {
			return false;
		}

		// when it was found, let's see if that result is still considered
		// relevant
		if ((System.currentTimeMillis() - found) > EXPIRY_MILLIS) {
			findings.remove(key);
			return false;
		}

		return true;
	}

	/**
	 * Saves an entry in the finding cache for the request and specified rule.
	 */
	public void addFinding(HttpRequest requestHandle, Class<?> forRule) {
		if (isFull()) {
			return;
		}

		// normalize is important otherwise there will be more cache misses
		// from two back to back input requests
		String uri = requestHandle.getNormalizedUri();
		String key = forRule.getName() + uri;
		findings.put(key, System.currentTimeMillis());
	}

	public int size() {
		return findings.size();
	}

	void removeFinding(HttpRequest requestHandle, Class<?> forRule2) {
		String uri = requestHandle.getNormalizedUri();
		String key = forRule2.getName() + uri;
		findings.remove(key);
	}

}
