/*
 * Shared shutdown step for the privileged helpers: when the security manager denies an operation,
 * disableSensors deactivates sensors in both event controllers, disables the security controller
 * and logs one console notice.
 */
package com.telrenix.contrast.runtime.util.config;

import com.telrenix.contrast.runtime.util.ConsoleLog;

public class PrivilegedBase {

	private static final String SECURITY_MANAGER_MESSAGE = "[!] It appears that you have a security manager enabled. It's configuration is preventing Contrast from functioning.";
	
	protected static void disableSensors() {
		com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController.deactivateSensors();
		com.telrenix.contrast.runtime.agent.plugins.architecture.controller.EventController.deactivateSensors();
		com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController.setEnabled(false);
		ConsoleLog.logInfo(SECURITY_MANAGER_MESSAGE);
	}	
}
