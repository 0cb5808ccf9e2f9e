/*
 * Turns text into a confidence level by matching it, ignoring case, against the constant names,
 * and falls back to a default the caller passes.
 */
package com.telrenix.contrast.runtime.agent.services.reporting;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

@DontObfuscate
public enum ConfidenceLevel {
	High, Medium, Low, None;
	
	public static ConfidenceLevel fromString(String s, ConfidenceLevel defaultLevel) {
		if (High.toString().equalsIgnoreCase(s)) return High;
		if (Medium.toString().equalsIgnoreCase(s)) return Medium;
		if (Low.toString().equalsIgnoreCase(s)) return Low;
		if (None.toString().equalsIgnoreCase(s)) return None;
		// Null or unmatched text, such as "medium " with a trailing space, reaches here.
		return defaultLevel;
	}
}
