/*
 * Presents a delegate's method under a different class name. The method name, descriptor,
 * parameter types, flags and annotations come from the delegate. The class name and a
 * StubClassInfo declaring class come from the given name.
 */
package com.telrenix.contrast.runtime.agent.plugins.security;

import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.model.MethodIdentity;

import java.util.List;

public class WrappedContrastMethod implements ContrastMethod {

	private ContrastMethod delegate;
	private MethodIdentity declaringClass;
	private String className;

	WrappedContrastMethod(String name, ContrastMethod delegate) {
		this.className = name;
		this.delegate = delegate;

		// this item will always have zero annotations since we are not
		// constructing it from bytecode
		declaringClass = new StubClassInfo(this.className);
	}

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public String getMethodName() {
		return delegate.getMethodName();
	}

	@Override
	public String getDesc() {
		return delegate.getDesc();
	}

	@Override
	public String[] getParameterTypeNames() {
		return delegate.getParameterTypeNames();
	}

	@Override
	public MethodIdentity getDeclaringClass() {
		return declaringClass;
	}

	@Override
	public int getFlags() {
		return delegate.getFlags();
	}

	@Override
	public List<String> getAnnotations() {
		return delegate.getAnnotations();
	}

	/**
	 * Builds a dotted signature: for class a/b/C, method run and parameters int and
	 * java.lang.String the result is a.b.C.run(int,java.lang.String), and no parameters give
	 * a.b.C.run().
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(className.replace('/', '.'));
		builder.append('.');
		builder.append(delegate.getMethodName());
		builder.append('(');
		String[] typeNames = delegate.getParameterTypeNames();
		for (int i = 0; i < typeNames.length; ++i) {
			builder.append(typeNames[i]);
			if (i != typeNames.length - 1) {
				builder.append(',');
			}
		}
		builder.append(')');
		return builder.toString();
	}
}
