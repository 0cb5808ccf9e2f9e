/*
 * Analyzer for the insecure-viewstate rule. On application resolution it writes a debug line and
 * does not inspect the descriptor. A static helper reads a web.xml from a fixed relative path and
 * passes it through the same callback with a null application.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.viewstate;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;

import java.io.File;

class InsecureViewstateAnalyzer extends ApplicationAnalyzer {

	private final static String CONFIDENTIAL_VALUE = "CONFIDENTIAL";
	
	private final static String USER_DATA_CONSTRAINT = "user-data-constraint";
	
	private final static String TRANSPORT_GUARANTEE = "transport-guarantee";
	
	private static final String RULE_NAME = "insecure-viewstate";

	/**
	 * args is ignored. The path is relative to the working directory, so the file is found only
	 * when run from the directory holding src.
	 */
	public static void runFromFile(String[] args) {
		String webinf = null;
		try {

			File webXmlFile = new File("src/test/resources/fakesecureapp/WEB-INF/web.xml");
			webinf = FileUtils.readFileToString(webXmlFile);

			InsecureViewstateAnalyzer esa = new InsecureViewstateAnalyzer();

			// A null application is acceptable here because the callback never reads it.
			esa.onApplicationResolution(null, webinf);

		} catch (Exception e) {
			// Read or analysis errors go to standard error instead of propagating to the caller.
			e.printStackTrace();
		}
	}
	

	@Override
	public void onApplicationResolution(Application app, String webXml) {
		// Both app and webXml are ignored, so a null in either is harmless.
		LOG.debug("Starting web root analysis of deployment descriptor web.xml");
	}

	private static final Logger LOG = Logger.getLogger(InsecureViewstateAnalyzer.class);
}
