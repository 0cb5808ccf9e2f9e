/*
 * Shared base for ColdFusion targets, holding one class-path property name.
 */
package com.telrenix.contrast.runtime.container;

public abstract class ColdFusionBase extends ServerTarget {

	public static final String CLASS_PATH_PROPERTY = "cf.class.path";

}
