/*
 * Implements MethodIdentity for a class known only by its name: it has no method name, an empty
 * parameter type array, and a new empty stack frame list on every call.
 */
package com.telrenix.contrast.runtime.agent.plugins.security;

import com.telrenix.contrast.runtime.model.MethodIdentity;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.util.ArrayList;
import java.util.List;

class StubClassInfo implements MethodIdentity {
	private String name;

	StubClassInfo(String name) {
		this.name = name;
	}

	@Override
	public String getClassName() {
		return this.name;
	}

	@Override
	public String getMethodName() {
		return null;
	}

	@Override
	public String[] getParameterTypes() {
		return ObjectShare.EMPTY_STRING_ARRAY;
	}

	@Override
	public List<String> getStackFrames() {
		return new ArrayList<String>();
	}
	
	static List<String> annotations = new ArrayList<String>();
}
