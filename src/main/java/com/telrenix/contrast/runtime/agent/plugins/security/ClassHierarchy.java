/*
 * Answers assignability questions between classes by reading their class files through a
 * ClassLoader instead of loading them. Each instance parses only the access flags, super class
 * name and interface names of one class. getSuperClass and getInterfaces build new instances on
 * demand and re-read class files each time, so a hierarchy walk touches every ancestor's bytes.
 * HierarchyClassWriter combines these instances through isAssignableFrom, which tries the super
 * class chain, then the interface graph, then the rule that an interface is assignable to
 * java/lang/Object.
 */
package com.telrenix.contrast.runtime.agent.plugins.security;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.objectweb.asm.ClassReader;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.agent.AgentException;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;

class ClassHierarchy {
	private Type type;
	private ClassLoader loader;
	int access;
	String superName;
	String[] interfaces;

	public ClassHierarchy(final String className, ClassLoader loader) {
		this.loader = loader;
		// Dotted names become internal form, for example a.b.C becomes a/b/C, which is also the
		// resource path; names already in internal form pass unchanged.
		final String classNameInternal = className.replace('.', '/');
		type = Type.getType("L" + classNameInternal + ";");
		final String readableClassName = classNameInternal + ".class";
		InputStream stream = null;
		final ClassReader reader;
		try {
			stream = loader.getResourceAsStream(readableClassName);
			reader = new ClassReader(stream);
		} catch (IOException e) {
			// A read failure becomes an AgentException whose message lists the loader, its type,
			// its parent's type and, for a URLClassLoader, every URL it searches.
			StringBuilder builder = new StringBuilder();
			builder.append(
					"Couldn't find class: " + className + ", with classloader = " + loader)
					.append(NEWLINE);
			builder.append("Classloader type: " + loader.getClass().getName())
					.append(NEWLINE);
			if (loader.getParent() != null) {
				builder.append(
						"Classloader parent type: "
								+ loader.getParent().getClass().getName())
						.append(NEWLINE);
			}
			
			if(loader instanceof URLClassLoader) {
				builder.append("URLs of classloader: ").append(NEWLINE);
				for(URL url : ((URLClassLoader)loader).getURLs()) {
					builder.append("URL: " + url).append(NEWLINE);
				}
			} 

			throw new AgentException(e, className, builder.toString());
		} finally {
			IOUtils.closeQuietly(stream);
		}
			
		// The header offset points at access_flags in the class file; super_class follows at +4,
		// interfaces_count at +6, and the interface indexes run from +8 on, two bytes each.
		int header = reader.header;
		access = reader.readUnsignedShort(header);
		final char[] c = new char[2048];
		int n = 0;
		// Constant pool index 0 means no super class, which is how java/lang/Object is encoded;
		// superName is then null and getSuperClass ends the chain there.
		int item = reader.getItem(reader.readUnsignedShort(header + 4));
		String intfName;
		intfName = item == 0 ? null : reader.readUTF8(item, c);
		superName = intfName;

		n = reader.readUnsignedShort(header + 6);
		interfaces = new String[n];
		header += 8;
		for (int i = 0; i < interfaces.length; ++i) {
			interfaces[i] = reader.readClass(header, c);
			header += 2;
		}
	}

	String getInternalName() {
		return this.type.getInternalName();
	}

	Type getType() {
		return this.type;
	}

	int getAccess() {
		return access;
	}

	/**
	 * Static, so it is set when the class initializes and is available to the constructor even
	 * though it is declared after it.
	 */
	private static final String NEWLINE = PrivilegedProperties
			.getSystemProperty("line.separator");

	ClassHierarchy getSuperClass() {
		if(superName == null) {
			return null;
		} else {
			return new ClassHierarchy(superName, loader);
		}
	}

	ClassHierarchy[] getInterfaces() {
		if (interfaces == null) {
			return new ClassHierarchy[0];
		}

		ClassHierarchy[] resultList = new ClassHierarchy[interfaces.length];

		for (int i = 0; i < resultList.length; i++) {
			resultList[i] = new ClassHierarchy(interfaces[i], loader);
		}
		return resultList;
	}

	boolean isInterface() {
		return (Modifier.INTERFACE & getAccess()) > 0;
	}

	/**
	 * Walks this class and each super class; every direct interface is matched against the target
	 * type or recursed into for its own super-interfaces, returning on the first match.
	 */
	private boolean implementsTransitively(ClassHierarchy otherInfo) {
		ClassHierarchy current = this;
		while (current != null) {
			ClassHierarchy[] classes = current.getInterfaces();
			for (int i = 0; i < classes.length; i++) {
				ClassHierarchy intf = classes[i];
				if (intf.type.equals(otherInfo.type)
						|| intf.implementsTransitively(otherInfo)) {
					return true;
				}
			}

			current = current.getSuperClass();
		}
		return false;
	}

	/**
	 * Compares the target with each super class up the chain, but never with the starting class
	 * itself.
	 */
	private boolean extendsTransitively(ClassHierarchy otherInfo) {
		ClassHierarchy current = this;
		while (current != null) {
			if (current.getSuperClass() != null
					&& current.getSuperClass().type.equals(otherInfo.type)) {
				return true;
			}

			current = current.getSuperClass();
		}
		return false;
	}

	/**
	 * Returns true for the same instance, a transitive super class or a transitively implemented
	 * interface. For a/C extending a/A and implementing a/I, both a/A and a/I accept a/C.
	 */
	public boolean isAssignableFrom(ClassHierarchy child) {
		if (this == child) {
			return true;
		}
		if (child.extendsTransitively(this)) {
			return true;
		}
		if (child.implementsTransitively(this)) {
			return true;
		}

		if (child.isInterface()) {

			if ((this.getType().getDescriptor().equals("Ljava/lang/Object;"))) {
				return true;
			}
		}

		return false;
	}
}
