package com.telrenix.contrast.runtime.agent.apps.locator;

import com.telrenix.contrast.org.apache.commons.lang.StringUtils;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.Language;
import com.telrenix.contrast.runtime.agent.apps.profiling.ClasspathApplication;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.util.Set;

/**
 * Builds one application from the contrast.appname property instead of searching the set.
 */
public class DefaultApplicationLocator implements ApplicationLocator {
	private static final ApplicationManager applicationManager = ApplicationManager.get();
	/**
	 * Static, so every instance hands back the same application once it has been created.
	 */
	private static Application application;
	static String appName;

	static {
		// Read once at class load; a later change to the property is not seen.
		appName = PrivilegedProperties.getSystemProperty("contrast.appname");
	}

	/**
	 * 
	 * Returns either a previously instantiated Classpath application or
	 * instantiates a new one.</br>
	 * This uses the name given in the contrast.appname property to
	 * create/return an application if set, otherwise it returns null.
	 * 
	 * @return the application if details are correctly configured
	 */
	@Override
	public Application findApplication(Set<Application> apps) {		
		if (!StringUtils.isEmpty(appName)) {			
			// The set passed in is only touched on the first call; later calls return the stored
			// instance without adding it to a different set.
			if (application == null) {
				application = new ClasspathApplication(appName);
				// An empty path resolves to the JVM's working directory.
				application.setResolvedPath(new File("").getAbsolutePath());
				application.setResolved(true);
				application.setLanguage(Language.Java);
				
				synchronized (apps) {
					apps.add(application);
				}
			}
		return application;
		}
		// A null or empty appName always gives null.
		return null;

	}
}
