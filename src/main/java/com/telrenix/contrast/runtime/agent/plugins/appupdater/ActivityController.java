/*
 * Sensor entry point that instrumented methods call at entry to record a named technology on the
 * current application's Activity.
 */
package com.telrenix.contrast.runtime.agent.plugins.appupdater;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.agent.apps.Activity;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;

/**
 * The ActivityController holds the sensor methods for technology detection. Technologies are
 * recorded in the Activity report.
 * 
 * Instrumented methods are modified at runtime to call the sensor here.
 */
@DontObfuscate
public class ActivityController {
	private static ApplicationManager applicationManager = ApplicationManager.get();

	public static final String TECHNOLOGY_CALLBACK = "onTechnologyUse";
	@Sensor
	public static void onTechnologyUse( String technology) {
		// Contrast event handling is off for the whole body and is restored in the finally block,
		// including on the early returns when no application or activity is current.
		EventController.turnOffContrast();
		try {
		    Application application = applicationManager.current();
			if ( application == null ) return;
			
			Activity activity = application.getActivity();
			if ( activity == null ) return;
			
			log.trace("Added technology {} to {}", technology, application.getDisplayName());
			activity.addTechnology(technology);
		} catch ( Throwable t ) {
			log.warn("Problem adding technology",t);
		} finally {
			EventController.turnOnContrast();
		}
	}
	
	private static final Logger log       = LoggerFactory.getLogger(ActivityController.class);

}
