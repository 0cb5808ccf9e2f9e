package com.telrenix.contrast.runtime.agent.apps;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.plugins.architecture.components.ArchitectureComponent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents the activity detected for an application
 *
 */
@DontObfuscate
public class Activity {

    private Set<String> browsers;
    private Set<String> technologies;
    private Set<String> urls;
    private Set<ArchitectureComponent> archs;
    private int httpCallCount = 0;
    private int queryCount = 0;

    /**
     * Constructor.
     */
    public Activity() {
        // Each set is synchronized for single add, remove and clear calls. Iterating a set
        // returned by a getter still needs a lock on that set.
        this.browsers = Collections.synchronizedSet(new HashSet<String>());
        this.technologies = Collections.synchronizedSet(new HashSet<String>());
        this.urls = Collections.synchronizedSet(new HashSet<String>());
        this.archs = Collections.synchronizedSet(new HashSet<ArchitectureComponent>());
        this.httpCallCount = 0;
    }

    /**
     * Returns the browsers.
     *
     * @return Set<String> browsers
     */
    public Set<String> getBrowsers() {
        // Returns the live set, not a copy, so changes made through it show up in this activity.
        return browsers;
    }

    /**
     * Adds a unique browser to the set.
     *
     * @param browser
     */
    public void addBrowser(String browser) {
        browsers.add(browser);
    }

    /**
     * Returns the technologies that were detected.
     *
     * @return Set<String> technologies
     */
    public Set<String> getTechnologies() {
        return technologies;
    }

    /**
     * Adds a technology to the set.
     *
     * @param technology
     */
    public void addTechnology(String technology) {
        technologies.add(technology);
    }

    /**
     * Returns the set of URLs that were recorded.
     *
     * @return Set<String> urls
     */
    public Set<String> getUrls() {
        return urls;
    }

    /**
     * Adds a URL to the set.
     *
     * @param url
     */
    public void addUrl(String url) {
        urls.add(url);
    }

    /**
     * Returns the arch components.
     *
     * @return Set<ArchitectureComponent> archs
     */
    public Set<ArchitectureComponent> getArchs() {
        return archs;
    }

    /**
     * Adds an architecture component to the set.
     *
     * @param archComponent
     */
    public void addArchitecture(ArchitectureComponent archComponent) {
        archs.add(archComponent);
    }

    /**
     * Returns the number of monitored HTTP calls.
     *
     * @return int httpCallCount
     */
    public int getHttpCallCount() {
        return httpCallCount;
    }

    public void addHttpCallMonitored() {
        this.httpCallCount += 1;
    }

    public int getQueryCount() {
		return queryCount;
	}

	public void addQueryMonitored() {
		this.queryCount += 1;
	}

	/**
     * Clear out activity detected for an application.
     */
    public void clear() {
        browsers.clear();
        technologies.clear();
        urls.clear();
        browsers.clear();
        archs.clear();
        this.httpCallCount = 0;
        this.queryCount = 0;
    }

}
