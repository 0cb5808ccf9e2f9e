package com.telrenix.contrast.runtime.policy.rules.support;

/**
 * Abstract conditional clause
 */
public abstract class Clause {
	
}
