package com.telrenix.contrast.runtime.agent.plugins.frameworks.concurrency;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.ContextManager;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

/**
 * Brackets the body of run() with ContextManager.onRunnableStarted(this) and
 * onRunnableEnded(this).
 */
public class RunnableRunAdapter extends AdviceAdapter {

	protected RunnableRunAdapter(MethodVisitor mv, int access, String name, String desc) {
		super(AsmTypes.asmApiVersion(), mv, access, name, desc);
	}

	@Override
	protected void onMethodEnter() {
		super.onMethodEnter();
		invokeStatic(Type.getType(ContextManager.class), Method.getMethod(GET_CONTEXT));
		// The ContextManager from get() must be below this on the stack for the virtual call.
		loadThis();
		invokeVirtual(Type.getType(ContextManager.class), Method.getMethod(ON_RUNNABLE_STARTED));
	}

	/**
	 * AdviceAdapter runs this before every return and every athrow in the method itself. An
	 * exception thrown by a callee leaves without the ended call. The opcode is ignored, so both
	 * paths report in the same way.
	 */
	@Override
	protected void onMethodExit(int opcode) {
		invokeStatic(Type.getType(ContextManager.class), Method.getMethod(GET_CONTEXT));
		loadThis();
		invokeVirtual(Type.getType(ContextManager.class), Method.getMethod(ON_RUNNABLE_ENDED));
	}

	private static final java.lang.reflect.Method GET_CONTEXT = ReflectionUtil.findPublicMethod(ContextManager.class,
			"get");
	private static final java.lang.reflect.Method ON_RUNNABLE_STARTED = ReflectionUtil
			.findPublicMethod(ContextManager.class, "onRunnableStarted");
	private static final java.lang.reflect.Method ON_RUNNABLE_ENDED = ReflectionUtil
			.findPublicMethod(ContextManager.class, "onRunnableEnded");

}
