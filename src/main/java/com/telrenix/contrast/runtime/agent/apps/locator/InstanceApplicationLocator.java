package com.telrenix.contrast.runtime.agent.apps.locator;

import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.play.PlayApplication;
import com.telrenix.contrast.runtime.util.PlayDetector;

import java.util.Set;

/**
 * 
 * Matcher for types whose entire purpose are that they represent started
 * Application's. For instance: {@link PlayApplication} represents running Apps.
 * 
 */
public class InstanceApplicationLocator implements ApplicationLocator {
	/**
	 * Evaluated once when the class loads, so a later change in what PlayDetector reports has no
	 * effect.
	 */
	private static final boolean enabled = PlayDetector.isPlayApp();

	@Override
	public Application findApplication(Set<Application> apps) {
		Application application = null;

		if (enabled) {
			synchronized (apps) {
				for (Application entry : apps) {
					// Returns the first PlayApplication in iteration order, whatever the current
					// thread.
					if (entry instanceof PlayApplication) {
						application = entry;
						break;
					}
				}
			}
		}

		return application;
	}

}
