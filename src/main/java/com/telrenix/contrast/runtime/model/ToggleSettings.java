package com.telrenix.contrast.runtime.model;

/**
 * <code>ToggleSettings</code> represents two booleans: enabled and tracking.
 */
public class ToggleSettings {

	/**
	 * The value for enabled defaults to true.
	 */
	public boolean enabled = true;

	/**
	 * The value for tracking defaults to true.
	 */
	public boolean tracking = true;

}
