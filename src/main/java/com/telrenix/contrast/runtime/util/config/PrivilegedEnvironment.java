/*
 * Reads a class's protection domain or an environment variable inside
 * AccessController.doPrivileged, so the check uses this code's own permissions rather than those
 * of every caller on the stack. A denial switches the sensors off through disableSensors, logs
 * which permission to grant, and returns null.
 */
package com.telrenix.contrast.runtime.util.config;

import com.telrenix.contrast.runtime.util.ConsoleLog;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;

public class PrivilegedEnvironment extends PrivilegedBase {

	public static ProtectionDomain getProtectionDomain(final Class<?> cls) {
		try {
			Object result = AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				public Object run() throws AccessControlException {
					return cls.getProtectionDomain();
				}
			});
			return (ProtectionDomain) result;
		} catch (PrivilegedActionException | AccessControlException e) {
			// AccessControlException is unchecked, so doPrivileged rethrows it as itself; the
			// cause test also accepts one wrapped in PrivilegedActionException. Any other checked
			// failure falls through to return null without disabling sensors or logging.
			if (e instanceof AccessControlException || AccessControlException.class.isInstance(e.getCause())) {
				disableSensors();
				ConsoleLog.logInfo("[!] Contrast requires access to the protection domain of the class " + cls.getName()
						+ " in order to run.");
				ConsoleLog.logInfo("[!] Please add 'permission java.util.RuntimePermission \"getProtectionDomain\";'"
						+ " to your security policy.");
			}
		}
		return null;
	}
	
	public static String getEnvironmentVariable(final String loc) {
		try {
			Object result = AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				public Object run() throws AccessControlException {
					return System.getenv(loc);
				}
			});
			// System.getenv yields null for an unset variable, so a null result cannot tell an
			// unset variable from a denied one.
			return (String) result;
		} catch (PrivilegedActionException | AccessControlException e) {
			if (e instanceof AccessControlException || AccessControlException.class.isInstance(e.getCause())) {
				disableSensors();
				ConsoleLog.logInfo("[!] Contrast requires access to the environment variable " + loc
						+ " in order to run.");
				ConsoleLog.logInfo("[!] Please add 'permission java.util.RuntimePermission \"genenv." + loc
						+ "\";' to your security policy.");
			}
		}
		return null;
	}
}
