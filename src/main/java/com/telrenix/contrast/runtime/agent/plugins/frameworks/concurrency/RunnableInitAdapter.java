/*
 * Injects ContextManager.get().onRunnableCreated(this) into each constructor it wraps, using
 * ContextManager methods resolved by name through reflection when this class initializes.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.concurrency;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.ContextManager;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

public class RunnableInitAdapter extends AdviceAdapter {

	protected RunnableInitAdapter(MethodVisitor mv, int access, String name, String desc) {
		super(AsmTypes.asmApiVersion(), mv, access, name, desc);
	}

	@Override
	protected void onMethodEnter() {
		// In a constructor, AdviceAdapter fires this hook after the super or this constructor
		// call, so this is initialized when it is handed over.
		super.onMethodEnter();
		invokeStatic(Type.getType(ContextManager.class), Method.getMethod(GET_CONTEXT));
		loadThis();
		invokeVirtual(Type.getType(ContextManager.class), Method.getMethod(ON_RUNNABLE_CREATED));
	}

	/**
	 * Method.getMethod turns these reflected methods into the name and descriptor that the invoke
	 * instructions need.
	 */
	private static final java.lang.reflect.Method GET_CONTEXT = ReflectionUtil.findPublicMethod(ContextManager.class,
			"get");
	private static final java.lang.reflect.Method ON_RUNNABLE_CREATED = ReflectionUtil
			.findPublicMethod(ContextManager.class, "onRunnableCreated");
}
