/*
 * Acts as the class visitor that SecurityClassInstrumenter puts into the instrumentation chain. It
 * records the class's name, version, super class, interfaces and annotations from ASM callbacks,
 * and it passes itself to a MethodInstrumenter for each method with code. Through MethodIdentity
 * it exposes that class-level data: the method name slot returns the super class name, the
 * parameter types return the interfaces and the stack frames return the annotation class names.
 * Fields set in visit stay null until ASM calls it.
 */
package com.telrenix.contrast.runtime.agent.plugins.security;

import com.telrenix.contrast.org.objectweb.asm.AnnotationVisitor;
import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.model.MethodIdentity;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SecurityClassAdapter gathers class-level information (name, super class,
 * interfaces, annotations, ancestors) and wraps every concrete method other
 * than the static initializer in a MethodInstrumenter.
 * 
 */
public class SecurityClassAdapter extends ClassVisitor implements
		MethodIdentity, Opcodes {
	/**
	 * The same visitor that is passed to super, kept for direct access.
	 */
	ClassVisitor delegate;
	String className;
	int classVersion;
	List<String> annotations;
	/**
	 * Entries of the form className:methodName, filled by addPairs; duplicates are kept.
	 */
	List<String> pairs;
	String[] interfaces;
	String superName;
	Set<String> ancestors;
	ChangeResult changer;
	InstrumentationContext context;

	private static final String CLINIT_NAME = "<clinit>";

	public SecurityClassAdapter(ClassVisitor visitor,
			InstrumentationContext localContext) {

		super(AsmTypes.asmApiVersion(), visitor);
		this.delegate = visitor;
		this.changer = localContext.getChanger();
		this.context = localContext;

		annotations = new ArrayList<String>();
		pairs = new ArrayList<String>();
	}

	@Override
	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		// ASM calls visit before visitMethod, so the class file version and ancestors are set
		// before any MethodInstrumenter is created. The ancestors are null until then.
		this.classVersion = version;
		this.className = name;
		this.superName = superName;
		this.interfaces = interfaces;
		this.ancestors = context.getAncestors();

		LOG.debug("Ancestors for {}", name);
		for (String s : ancestors) {
			LOG.debug("\t {}", s);
		}

		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public AnnotationVisitor visitAnnotation(final String desc,
			boolean visibile) {
		// desc is a type descriptor, so La/b/Marker; is stored as a.b.Marker.
		Type type = Type.getType(desc);
		annotations.add(type.getClassName());
		return super.visitAnnotation(desc, visibile);
	}

	@Override
	public MethodVisitor visitMethod(final int access, final String name,
			final String desc, final String signature,
			final String[] exceptions) {

		// The delegate's visitor is obtained first, so every method, instrumented or not, still
		// reaches the rest of the chain.
		MethodVisitor child = super.visitMethod(access, name, desc, signature,
				exceptions);

		// Abstract and native methods have no bytecode to instrument.
		if (Modifier.isAbstract(access) || Modifier.isNative(access)
				|| CLINIT_NAME.equals(name)) {
			return child;
		} else {
			LOG.trace("SecurityPlugin Visiting {}.{}", className, name);
			// Passing this adapter gives the instrumenter access to ancestors, pairs and the class
			// annotations, which ASM reports before any method.
			return new MethodInstrumenter(this, className, classVersion, child,
					access, name, desc);
		}
	}

	@Override
	public String getClassName() {
		return this.className;
	}

	/**
	 * Returns the super class name, not a method name.
	 */
	@Override
	public String getMethodName() {
		return superName;
	}

	@Override
	public String[] getParameterTypes() {
		return this.interfaces;
	}

	@Override
	public List<String> getStackFrames() {
		return annotations;
	}

	/**
	 * Example: after addPairs("a/B", ["run"]), hasMethodRule("a/B", "run") is true; the check is a
	 * linear scan of the list.
	 */
	public boolean hasMethodRule(String className, String methodName) {
		return pairs.contains(className + ":" + methodName);
	}

	public Set<String> getAncestors() {
		return ancestors;
	}

	void addPairs(String className, List<String> methods) {
		for (String method : methods) {
			pairs.add(className + ":" + method);
		}
	}

	private static final Logger LOG = LoggerFactory
			.getLogger(SecurityClassAdapter.class);
}
