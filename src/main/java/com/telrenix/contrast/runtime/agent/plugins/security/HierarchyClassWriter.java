/*
 * Implements an ASM ClassWriter that answers common-super-class queries with ClassHierarchy,
 * reading class files through the given loader; a class that cannot be read aborts the query with
 * a RuntimeException.
 */
package com.telrenix.contrast.runtime.agent.plugins.security;

import com.telrenix.contrast.org.objectweb.asm.ClassWriter;

public class HierarchyClassWriter extends ClassWriter {
	private ClassLoader loader;

	public HierarchyClassWriter(int flags, ClassLoader loader) {
		super(flags);
		this.loader = loader;
	}

	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		ClassHierarchy target;
		ClassHierarchy source;
		try {
			target = new ClassHierarchy(type1, loader);
			source = new ClassHierarchy(type2, loader);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}

		if (target.isAssignableFrom(source)) {
			return type1;
		}

		if (source.isAssignableFrom(target)) {
			return type2;
		}

		// Unrelated types with an interface among them share only java/lang/Object.
		if (target.isInterface() || source.isInterface()) {
			return "java/lang/Object";
		}

		ClassHierarchy parent;

		// Climbs type1's super classes until one accepts type2. For a/B and a/C that both extend
		// a/A, the first step returns a/A.
		do {
			parent = target.getSuperClass();
			if (parent.isAssignableFrom(source)) {
				return parent.getType().getInternalName();
			}
			target = parent;

		} while (true);
	}
}
