/*
 * Calls setAccessible on a method inside AccessController.doPrivileged, so the reflective access
 * check runs against this code's permissions. Any caught failure, whatever its type, disables the
 * sensors and logs the suppressAccessChecks permission to grant. The method returns nothing either
 * way, so callers cannot tell whether the flag changed.
 */
package com.telrenix.contrast.runtime.util.config;

import com.telrenix.contrast.runtime.util.ConsoleLog;

import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class PrivilegedReflection extends PrivilegedBase {
	
	public static void makeAccessible(final Method method, final boolean b) {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				public Object run() throws AccessControlException {
					method.setAccessible(b);
					return null;
				}
			});
		} catch (PrivilegedActionException | AccessControlException e) {
			disableSensors();
			ConsoleLog.logInfo("[!] Contrast requires suppressAccessChecks to be enabled in order to run.");
			ConsoleLog.logInfo("[!] Please add 'permission java.lang.reflect.ReflectPermission \"suppressAccessChecks\";' to your security policy.");
		}
	}
	
}
