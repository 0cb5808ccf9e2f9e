/*
 * Declares read access to a method's class, name, descriptor, parameter type names, declaring
 * class, modifier flags and annotations.
 */
package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

import java.util.List;

@DontObfuscate
public interface ContrastMethod {
	
	public String getClassName();
	public String getMethodName();
	public String getDesc();
	public String[] getParameterTypeNames();
	public MethodIdentity getDeclaringClass();
	public int getFlags();
	public List<String> getAnnotations();
	public String toString();
	
}
