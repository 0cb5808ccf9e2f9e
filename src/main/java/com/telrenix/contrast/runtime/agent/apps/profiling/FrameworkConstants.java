/*
 * Holds shared constants: marker class names mapped to the framework names that onNewClassLoad
 * records as technologies, the class file suffix, and masks that split an int into two high flag
 * bits and a value.
 */
package com.telrenix.contrast.runtime.agent.apps.profiling;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains the technology markers and framework names, and line flag bits.
 * 
 */
public class FrameworkConstants {

	public static final String CLASS_SUFFIX = ".class";

	public static final Map<String, String> FRAMEWORK_NAMES = new HashMap<String, String>();

	static final String AXIS2_MARKER_CLASS = new String(new char[] { 'o', 'r', 'g', '.', 'a', 'p', 'a', 'c', 'h', 'e', '.' })
			+ "axis2.Constants";
	static final String STRIPES_URL_BINDING_CLASS = "net.sourceforge.stripes.action.UrlBinding";

	public static final int FLAG_BIT_30 = (int) Math.pow(2, 30);
	public static final int FLAG_BIT_29 = (int) Math.pow(2, 29);
	/**
	 * These are the low 29 bits, 536870911; for example (5 | FLAG_BIT_30) & VALUE_MASK gives back
	 * 5.
	 */
	public static final int VALUE_MASK = (int) Math.pow(2, 29) - 1;
	public static final int FLAG_BITS = FLAG_BIT_30 | FLAG_BIT_29;

	static {
		FRAMEWORK_NAMES.put(AXIS2_MARKER_CLASS, "Axis2");
		FRAMEWORK_NAMES.put(STRIPES_URL_BINDING_CLASS, "Stripes");
	}

}
