/*
 * Implements an ASM ClassWriter whose common-super-class lookup reads class files as resources
 * instead of loading classes. It reads them from the given loader or, when that loader is null,
 * from the system loader. Two setters let one internal name be answered as another during that
 * lookup; while firstOverride is null, no name is substituted. ASM calls getCommonSuperClass with
 * internal names such as a/b/C while it computes frames.
 */
package com.telrenix.contrast.runtime.agent.plugins.security;

import com.telrenix.contrast.org.objectweb.asm.ClassReader;
import com.telrenix.contrast.org.objectweb.asm.ClassWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public final class ExtensibleClassWriter extends ClassWriter {
	private static final String OBJECT_TYPE = "java/lang/Object";
	private final ClassLoader loader;
	private String firstOverride;
	private String secondOverride;
	private final boolean computeFrames;

	public ExtensibleClassWriter(ClassReader reader, int flags, ClassLoader loader) {
		super(reader, flags);
		// True only when flags equals COMPUTE_FRAMES exactly; COMPUTE_FRAMES combined with another
		// flag gives false.
		computeFrames = (flags == ClassWriter.COMPUTE_FRAMES);
		this.loader = loader;
	}

	public ExtensibleClassWriter(int flags, ClassLoader loader) {
		super(flags);
		computeFrames = (flags == ClassWriter.COMPUTE_FRAMES);
		this.loader = loader;
	}

	public void setFirstOverride(String firstOverride) {
		this.firstOverride = firstOverride;
	}

	public void setSecondOverride(String secondOverride) {
		this.secondOverride = secondOverride;
	}

	@Override
	protected final String getCommonSuperClass(String type1, String type2) {

		if (type1.equals(type2)) {
			return type1;
		}

		if (type1.equals(OBJECT_TYPE) || type2.equals(OBJECT_TYPE)) {
			return OBJECT_TYPE;
		}

		// override: the first type is looked up as the second one
		if (type1.equals(firstOverride)) {
			return this.getCommonSuperClass(secondOverride, type2);
		} else if (type2.equals(firstOverride)) {
			return this.getCommonSuperClass(type1, secondOverride);
		}

		// Both starting names are seeded, so if either type is an ancestor of the other, the walk
		// from the descendant reaches it and returns it.
		Set<String> parents = new HashSet<String>();
		parents.add(type1);
		parents.add(type2);
		try {
			boolean c1Half = true;
			boolean c2Half = true;
			String c1 = type1;
			String c2 = type2;

			// The two super class chains advance one step each per pass, and the first name seen
			// twice is returned. Example: a/B and a/C both extend a/A; in pass one a/B's step adds
			// a/A, then a/C's step finds a/A already present and returns it. If both halves end
			// without a shared name, the RuntimeException below is thrown.
			while (c1Half || c2Half) {

				if (c1Half) {
					InputStream is;
					if (loader != null) {
						is = loader.getResourceAsStream(c1 + ".class");

					} else {
						is = ClassLoader.getSystemResourceAsStream(c1
								+ ".class");
					}

					if (is != null) {
						ClassReader reader1 = new ClassReader(is);
						c1 = reader1.getSuperName();
						if (c1 == null) { // getSuperName can return null so we
											// need to check
							c1Half = false;
						} else {
							if (!parents.add(c1)) {
								return c1;
							}
						}
					} else {
						// c1 couldn't be loaded by the given classloader, so
						// stop walking its hierarchy
						c1 = type1;
						c1Half = false;
					}
				}

				if (c2Half) {
					InputStream is;

					if (loader != null) {
						is = loader.getResourceAsStream(c2 + ".class");
					} else {
						is = ClassLoader.getSystemResourceAsStream(c2
								+ ".class");
					}

					if (is != null) {
						ClassReader reader1 = new ClassReader(is);
						c2 = reader1.getSuperName();
						if (c2 == null) { // getSuperName can return null so we
											// need to check
							c2Half = false;
						} else {
							if (!parents.add(c2)) {
								return c2;
							}
						}
					}
					else { //see above
						c2 = type2;
						c2Half = false;
					}

				}

			}
			// should never be reached
			throw new RuntimeException("No Common Superclass:" + type1 + " "
					+ type2);

		} catch (IOException e) {
			// ClassReader read errors are rethrown unchecked because the overridden method cannot
			// declare IOException.
			throw new RuntimeException(e);
		}
	}

}
