/*
 * Strategy for picking one application out of a shared set, or null when none matches.
 */
package com.telrenix.contrast.runtime.agent.apps.locator;

import com.telrenix.contrast.runtime.agent.apps.Application;

import java.util.Set;

public interface ApplicationLocator {
	
	Application findApplication(Set<Application> apps);
	
}
