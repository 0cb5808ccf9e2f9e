/*
 * Receives calls injected into framework classes and adds CONTRAST_PACKAGE_PATTERN to their boot
 * delegation settings. supplementFelixConfiguration is called at the start of the Felix
 * constructor with its first argument, and addBootDelegationProperty is called with the value
 * returned from PlatformHelper's readPlatformConfiguration. Both methods take the same path: on
 * null they log an error and return; otherwise they append ", " plus the pattern to an existing
 * value, or set the pattern alone when the key is absent.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.osgi;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;

import java.util.Map;
import java.util.Properties;

@DontObfuscate
public class GlassFishController {
	
	private static final Logger LOG = Logger.getLogger(GlassFishController.class);
	
	/**
	 * Adds the Contrast package to the bootdelegation line in Felix's configuration
	 */
	public static void supplementFelixConfiguration(Map config) {
		if (config == null) {
			LOG.error("Felix configuration can't be supplemented (null Map)");
			return;
		}
		// A value under this key that is not a String throws ClassCastException, which propagates
		// into the instrumented Felix constructor because nothing here catches it.
		String bootDelegation =
		    (String)config.get(OsgiPlugin.BOOTDELEGATION_PROPERTY);
		if (bootDelegation != null) {
			StringBuilder toSet =
			    new StringBuilder(bootDelegation);
			// Appends without checking for an existing entry. "sun.*" becomes "sun.*,
			// com.telrenix.contrast.*", and a second call adds the pattern again.
			toSet.append(", ");
			toSet.append(OsgiPlugin.CONTRAST_PACKAGE_PATTERN);
			config.put(
			    OsgiPlugin.BOOTDELEGATION_PROPERTY,
			    toSet.toString());
			LOG.debug("Supplemented bootdelegation in Felix configuration " +
					"(previous value was " +
					bootDelegation +
					")");
		}
		else {
			config.put(
			    OsgiPlugin.BOOTDELEGATION_PROPERTY,
			    OsgiPlugin.CONTRAST_PACKAGE_PATTERN);
			LOG.debug("Created bootdelegation property in Felix configuration");
		}
	}

	/**
	 * Uses Hashtable get and put rather than getProperty, so a value held only in the Properties
	 * defaults is not seen, and the key is then created holding the pattern alone.
	 */
	public static void addBootDelegationProperty(Properties props) {
		if (props == null) {
			LOG.error("Couldn't supplement bootdelegation property - was null");
			return;
		}
		String currentValue =
		    (String)props.get(
		        OsgiPlugin.ECLIPSELINK_BOOTDELEGATION_PROPERTY);
		if (currentValue != null) {
			StringBuilder sb = new StringBuilder(currentValue);
			sb.append(", ");
			sb.append(OsgiPlugin.CONTRAST_PACKAGE_PATTERN);
			props.put(OsgiPlugin.ECLIPSELINK_BOOTDELEGATION_PROPERTY,
					sb.toString());
			LOG.debug("Supplemented Eclipse Bootlink bootdelegation in " +
					"GlassFish OSGi configuration " +
					"(previous value was " +
					currentValue +
					")");
		}
		else {
			props.put(OsgiPlugin.ECLIPSELINK_BOOTDELEGATION_PROPERTY,
					OsgiPlugin.CONTRAST_PACKAGE_PATTERN);
			LOG.debug("Created Eclipse Bootlink bootdelegation property in " +
					"GlassFish OSGi configuration");
		}
	}

}
