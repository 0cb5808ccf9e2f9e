/*
 * Turns EventController on when the engine starts and off when it resets, through a static call
 * rather than any state held by this listener.
 */
package com.telrenix.contrast.runtime.agent.plugins.security;

import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.agent.plugins.LifecycleListener;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;

public class SecurityLifecycleListener extends LifecycleListener {

	@Override
	public void onStart(ContrastEngine engine) {
		EventController.setEnabled(true);
	}

	@Override
	public void onReset(ContrastEngine engine) {
		EventController.setEnabled(false);
	}
}
