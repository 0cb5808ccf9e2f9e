/*
 * Rewrites a Runnable implementation so that each constructor reports the new instance to
 * ContextManager, and so that its no-argument run() reports its start and end. Each matched method
 * gets an adapter over the downstream visitor, and the InstrumentationContext's changer is marked
 * changed and given a note. All other methods are forwarded untouched.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.concurrency;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

public class RunnableClassVisitor extends ClassVisitor {

	private InstrumentationContext context;

	public RunnableClassVisitor(ClassVisitor cv, InstrumentationContext context) {
		super(AsmTypes.asmApiVersion(), cv);
		this.context = context;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		LOG.info("Weaving changes into Runnable class: " + name);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// The downstream visitor is created first so the adapter can wrap it; unmatched methods
		// return it as is.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Every constructor matches regardless of its parameters.
		if ("<init>".equals(name)) {
			LOG.info("Weaving <init> context registering into {}", context.getClassName());
			mv = new RunnableInitAdapter(mv, access, name, desc);
			context.getChanger().changed();
			context.getChanger().addChange("Add <init> registering into Runnable");
		} else if ("run".equals(name) && isNoArgMethod(desc)) {
			LOG.info("Weaving run() context fetching and destroying into {}", context.getClassName());
			mv = new RunnableRunAdapter(mv, access, name, desc);
			context.getChanger().changed();
			context.getChanger().addChange("Add run() registering into Runnable");
		}

		return mv;
	}

	/**
	 * There is one Type per parameter, so only a descriptor opening with "()" gives length 0.
	 */
	private boolean isNoArgMethod(String desc) {
		Type[] argTypes = Type.getArgumentTypes(desc);
		return (argTypes != null && argTypes.length == 0);
	}

	private static final Logger LOG = LoggerFactory.getLogger(RunnableClassVisitor.class);
}
