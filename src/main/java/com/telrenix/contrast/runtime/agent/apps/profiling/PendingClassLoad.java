package com.telrenix.contrast.runtime.agent.apps.profiling;

import java.security.ProtectionDomain;

/*
 * Stores the information needed to replay a deferred class-load event.
 */

public class PendingClassLoad {

	/**
	 * Holds all three arguments of onNewClassLoad so that the same call can be replayed unchanged.
	 */
	private String className;
	private ClassLoader classLoader;
	private ProtectionDomain protectionDomain;

	/**
	 * onNewClassLoad always passes a non-null class loader here; the protection domain may be
	 * null.
	 */
	public PendingClassLoad(String className, ClassLoader classLoader, ProtectionDomain protectionDomain) {
		setClassName(className);
		setClassLoader(classLoader);
		setProtectionDomain(protectionDomain);
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className
	 *            the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return the classLoader
	 */
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * @param classLoader
	 *            the classLoader to set
	 */
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * @return the protectionDomain
	 */
	public ProtectionDomain getProtectionDomain() {
		return protectionDomain;
	}

	/**
	 * @param protectionDomain
	 *            the protectionDomain to set
	 */
	public void setProtectionDomain(ProtectionDomain protectionDomain) {
		this.protectionDomain = protectionDomain;
	}
}
