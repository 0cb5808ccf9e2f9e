package com.telrenix.contrast.runtime.agent.plugins.architecture.controller;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * Used to essentially elevate a boolean (scope "on" or "off") to
 * a ThreadLocal.
 */
@DontObfuscate
public class BinaryScopeTracker extends ThreadLocal<Integer> {

	/**
	 * Each thread starts at depth zero, which means out of scope.
	 */
	@Override
	public Integer initialValue() {
		return 0; 
	}
	
	public boolean inScope() {
        return get() != 0;
	}
	
	/**
	 * Every enterScope must be paired with a leaveScope, normally in a finally block. Any nonzero
	 * depth counts as in scope.
	 */
	public void enterScope() {
		set(get() + 1);
	}

	public void leaveScope() {
		set(get() - 1);
	}
	
}
