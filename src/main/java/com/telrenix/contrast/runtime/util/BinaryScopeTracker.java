/*
 * Keeps a separate nesting counter for each thread. Each thread starts at 0, enterScope adds one,
 * leaveScope subtracts one, and inScope is true at any nonzero depth.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

@DontObfuscate
public class BinaryScopeTracker extends ThreadLocal<Integer> {

	@Override
	public Integer initialValue() {
		return 0;
	}
	
	public boolean inScope() {
		return get() != 0;
	}
	
	public void enterScope() {
		set(get() + 1);
	}
	
	public void leaveScope() {
		set(get() - 1);
	}

	@Override
	public String toString() {
		return String.valueOf(get());
	}
}
