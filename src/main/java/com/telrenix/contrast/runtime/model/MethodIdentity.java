package com.telrenix.contrast.runtime.model;

import java.util.List;

/**
 * Implementations identify one method by class name, method name and parameter type names, plus
 * the stack frame strings recorded with it.
 */
public interface MethodIdentity {

	/**
	 * Gets the fully qualified class name. For example, java.lang.String
	 * 
	 * @return the fully qualified class name. For example, java.lang.String
	 */
	public String getClassName();

	/**
	 * Gets the method name.
	 * 
	 * @return the method name.
	 */
	public String getMethodName();
	
	/**
	 * Gets an array of parameter types.
	 * 
	 * @return an array of parameter types.
	 */
	public String[] getParameterTypes();

	/**
	 * Gets the list of stack trace frames
	 * 
	 * @return the list of stack trace frames
	 */
	List<String> getStackFrames();
}
