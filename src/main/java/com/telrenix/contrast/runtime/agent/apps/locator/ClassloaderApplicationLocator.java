package com.telrenix.contrast.runtime.agent.apps.locator;

import com.telrenix.contrast.org.apache.commons.lang.ObjectUtils;
import com.telrenix.contrast.runtime.agent.apps.Application;

import java.util.Set;

/**
 * 
 * Iterates through the applications, checking each for a classloader id equal
 * to the identity string of the current context classloader.
 * 
 */
public class ClassloaderApplicationLocator implements ApplicationLocator {

	@Override
	public Application findApplication(Set<Application> apps) {
		Application application = null;
		// Yields the class name plus identity hash of the loader, or null when the thread has no
		// context loader, in which case no search is done.
		String contextLoaderName = ObjectUtils.identityToString(Thread.currentThread().getContextClassLoader());	
		
		if (contextLoaderName != null) {
			// Iteration holds the set's monitor, the same lock DefaultApplicationLocator takes
			// when adding to it.
			synchronized (apps) {
				for (Application entry : apps) {
					// The first application whose id matches wins.
					if (entry.getClassloaderId().equals(contextLoaderName)) {
						application = entry;
						break;
					}
				}
			}
		}

		return application;
	}
	
}
