package com.telrenix.contrast.runtime.agent.apps.profiling;

import com.telrenix.contrast.runtime.agent.CodeSourceScanner;

/**
 * Ties an application's name to an application, which may be null.
 * 
 * <p>
 * Comparable so that entries with an application sort before entries without one.
 */
public class ApplicationEntry implements Comparable {

	/**
	 * Application
	 */
	private CodeSourceScanner application;

	/**
	 * Name for the application.
	 */
	private String name;

	/**
	 * New entry. Application may be null.
	 * 
	 * @param key
	 *            not stored
	 * @param name
	 *            the application name
	 * @param application
	 *            the application, may be null
	 */
	public ApplicationEntry(String key, String name, CodeSourceScanner application) {
		// The key is not stored, so entries differ only by name and by whether an application is
		// set.
		this.name = name;
		this.application = application;
	}

	/**
	 * @return the application
	 */
	public CodeSourceScanner getApplication() {
		return application;
	}

	/**
	 * @param application
	 *            the application to set
	 */
	public void setApplication(CodeSourceScanner application) {
		this.application = application;
	}

	public String getName() {
		return name;
	}

	public boolean hasApplication() {
		return application != null;
	}

	/*
	 * Entries with an application are "less-than" entries without one; otherwise compare by name.
	 */
	public int compareTo(Object o) {
		// A null or a non-entry argument always sorts after this entry.
		if (o == null) {
			return -1;
		}
		if (!(o instanceof ApplicationEntry)) {
			return -1;
		}
		ApplicationEntry other = (ApplicationEntry) o;

		// if application is present then it is considered less than
		if (!this.hasApplication() && other.hasApplication()) {
            return 1;
        }

		if (this.hasApplication() && !other.hasApplication()) {
            return -1;
        }

		// otherwise use application name
		return this.getName().compareTo(other.getName());
	}
}
