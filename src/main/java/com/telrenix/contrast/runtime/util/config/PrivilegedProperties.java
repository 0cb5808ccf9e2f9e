/*
 * Reads and writes JVM system properties inside AccessController.doPrivileged, so the property
 * permission is checked against this code rather than its callers. Any AccessControlException
 * disables the sensors, logs the PropertyPermission to add and makes the method return null.
 */
package com.telrenix.contrast.runtime.util.config;

import com.telrenix.contrast.runtime.util.ConsoleLog;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class PrivilegedProperties extends PrivilegedBase {

	/**
	 * A null result means either the property is unset or reading it was denied; only the denial
	 * logs anything.
	 */
	public static String getSystemProperty(final String key) {
		try {
			String property = AccessController.doPrivileged(new PrivilegedAction<String>() {
				String perform() {
					return System.getProperty(key);
				}
				public String run() {
					return perform();
				}
			});
			return property;
		} catch (AccessControlException e) {
			disableSensors();
			ConsoleLog.logInfo("[!] Contrast requires read access to the system property " + key + " in order to run.");
			ConsoleLog.logInfo("[!] Please add 'permission java.util.PropertyPermission \"" + key + "\", \"read\";' to your security policy.");
		}
		return null;
	}
	
	/**
	 * System.getProperty returns defaultValue when the key is unset: key absent with default
	 * "8080" gives "8080". After a denial the result is null, not the default.
	 */
	public static String getSystemProperty(final String key, final String defaultValue) {
		try {
			String property = AccessController.doPrivileged(new PrivilegedAction<String>() {
				String perform() {
					return System.getProperty(key, defaultValue);
				}
				public String run() {
					return perform();
				}
			});
			return property;
		} catch (AccessControlException e) {
			disableSensors();
			ConsoleLog.logInfo("[!] Contrast requires read access to the system property " + key + ":" + defaultValue + " in order to run.");
			ConsoleLog.logInfo("[!] Please add 'permission java.util.PropertyPermission \"" + key + "\", \"read\";' to your security policy.");
		}
		return null;
	}
	
	/**
	 * Returns the property's previous value, or null if it had none; a denial also returns null,
	 * so null does not confirm the write happened.
	 */
	public static String setSystemProperty(final String key, final String value) {
		try {
			String property = AccessController.doPrivileged(new PrivilegedAction<String>() {
				String perform() {
					return System.setProperty(key, value);
				}
				public String run() {
					return perform();
				}
			});
			return property;
		} catch (AccessControlException e) {
			disableSensors();
			ConsoleLog.logInfo("[!] Contrast requires write access to the system property " + key + " in order to run. ");
			ConsoleLog.logInfo("[!] Please add 'permission java.util.PropertyPermission \"" + key + "\", \"write\";' to your security policy.");
		}
		return null;
	}

}
