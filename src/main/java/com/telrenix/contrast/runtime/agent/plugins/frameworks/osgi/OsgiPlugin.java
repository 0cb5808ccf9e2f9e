package com.telrenix.contrast.runtime.agent.plugins.frameworks.osgi;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.lang.instrument.Instrumentation;

/**
 * Plugin that implements support for the Open Services Gateway initiative (OSGi)
 * specification.
 * 
 * On install it adds the Contrast package to the
 * org.osgi.framework.bootdelegation system property so that OSGi class loaders
 * delegate Contrast classes to the boot class loader. It also instruments the
 * Felix framework class so that the Contrast package is added to the
 * bootdelegation entry of its configuration.
 */
public class OsgiPlugin extends FrameworkInstrumentation {
	
	public static final String BOOTDELEGATION_PROPERTY =
	    "org.osgi.framework.bootdelegation";
	
	public static final String SYSTEM_PACKAGES_PROPERTY =
	    "org.osgi.framework.system.packages";
	
	public static final String CONTRAST_PACKAGE_PATTERN =
	    "com.telrenix.contrast.*";


	/**
	 * Key that GlassFishController writes on the Properties returned by the platform helper. It is
	 * separate from the standard OSGi key.
	 */
	public static final String ECLIPSELINK_BOOTDELEGATION_PROPERTY = 
			"eclipselink.bootdelegation";  
	
	@Override
	public void install(Instrumentation inst) {
		applyBootDelegation();
	}
	
	/**
	 * Adds the Contrast package to the bootdelegation system property, or
	 * creates the property if it is empty. Nothing is done on IBM or J9 VMs.
	 */
	private void applyBootDelegation() {
		// Only the system property is skipped on these VMs. The Felix and GlassFish hooks in
		// instrumentClass still apply.
		if (isIbmOrJ9Vm()) {
			return;
		}
		String desiredDelegationValue;
		String currentDelegationValue =
		    PrivilegedProperties.getSystemProperty(BOOTDELEGATION_PROPERTY);
		// Appending only to a non-empty value avoids a leading ", " separator.
		if (!StringUtil.isEmpty(currentDelegationValue)) {
			// keep the existing value and append the Contrast package
			StringBuilder sb = new StringBuilder(currentDelegationValue);
			sb.append(", ");
			sb.append(CONTRAST_PACKAGE_PATTERN);
			desiredDelegationValue = sb.toString();
		}
		else {
			desiredDelegationValue = CONTRAST_PACKAGE_PATTERN;
		}
		PrivilegedProperties.setSystemProperty(BOOTDELEGATION_PROPERTY,
				desiredDelegationValue);
	}
	
	/**
	 * Returns true if the agent is running on an IBM or J9 VM
	 */
	private boolean isIbmOrJ9Vm() {
		String vendor = PrivilegedProperties.getSystemProperty("java.vendor");
		if (vendor != null) {
			// Both checks are case-sensitive substring matches, and either one alone is enough. A
			// missing property is skipped rather than treated as a match.
			if (vendor.contains("IBM")) {
				return true;
			}
		}
		String vmName = PrivilegedProperties.getSystemProperty("java.vm.name");
		if (vmName != null) {
			if (vmName.contains("J9")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ClassVisitor instrumentClass(ClassVisitor cv,
			InstrumentationContext context) {
		// Compared against dotted class names here, whereas PatternPlugin compares internal slash
		// names.
		String className = context.getClassName();
		if (FELIX_CLASS_NAME.equals(className)) {
			cv = new FelixClassVisitor(cv);
			context.getChanger().changed();
			context.getChanger().addAdapter("FelixClassAdapter");
			context.getChanger().addChange(
					"Felix class detected - instrumenting for OSGi");
		}
		else if (GLASSFISH_HELPER_CLASS_NAME.equals(className)) {
			cv = new PlatformHelperClassVisitor(cv);
			context.getChanger().changed();
			context.getChanger().addAdapter("GlassFishClassAdapter");
			context.getChanger().addChange(
					"GlassFish helper class detected - instrumenting");
		}
		return cv;
	}
	
	/**
	 * Resolves to "org.apache.felix.framework.Felix".
	 */
	private final static String FELIX_CLASS_NAME =
	    (new String(new char[] {'o', 'r', 'g', '.', 'a', 'p', 'a', 'c', 'h',
				'e', '.'})) + "felix.framework.Felix";
	
	private final static String GLASSFISH_HELPER_CLASS_NAME =
	    "com.sun.enterprise.glassfish.bootstrap.ASMainHelper$PlatformHelper";

}
