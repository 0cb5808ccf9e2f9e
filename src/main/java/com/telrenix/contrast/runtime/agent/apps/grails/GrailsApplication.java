/*
 * Extends the generic web application by reading the Grails version before running the usual
 * WebApp profiling.
 */
package com.telrenix.contrast.runtime.agent.apps.grails;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.apps.webprofile.WebApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class GrailsApplication extends WebApp {

	private String grailsVersion;

	private static final String UNKNOWN_VERSION = "?";

	@Override
	public void profile() {
		grailsVersion = readGrailsVersion();

		super.profile();
	}

	/**
	 * Loads properties from the file named by the grails.home system property; returns "?" when
	 * that property is unset, loading fails, or grails.version is absent.
	 */
	private String readGrailsVersion() {
		String home = System.getProperty("grails.home");
		if (home == null) {
			return UNKNOWN_VERSION;
		}
		Properties p = new Properties();
		try {
			p.load(new FileInputStream(new File(home)));
		} catch (IOException e) {
			LOG.error("Problem loading grails build.properties file", e);
			return UNKNOWN_VERSION;
		}
		return p.getProperty("grails.version", UNKNOWN_VERSION);
	}

	public String getGrailsVersion() {
		return grailsVersion;
	}

	@Override
	public String getUpdateXML(boolean full) {
		// Adds nothing to the parent's update XML, so the Grails version is not included.
		String basic = super.getUpdateXML(full);
		return basic;
	}

	private static final Logger LOG = Logger.getLogger(GrailsApplication.class);

}
