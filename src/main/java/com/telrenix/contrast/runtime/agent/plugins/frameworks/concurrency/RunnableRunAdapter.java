package com.telrenix.contrast.runtime.agent.plugins.frameworks.concurrency;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.ContextManager;
import com.telrenix.contrast.runtime.agent.instr.LastChanceAdapter;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

/**
 * Brackets the body of run() with ContextManager.onRunnableStarted(this) and
 * onRunnableEnded(this). The ended call runs on every return and, through a catch-all handler,
 * on any thrown exception.
 */
public class RunnableRunAdapter extends LastChanceAdapter {

	protected RunnableRunAdapter(MethodVisitor mv, int access, String name, String desc) {
		super(mv, access, name, desc);
	}

	@Override
	public void onMethodEnterTryBlock() {
		invokeStatic(Type.getType(ContextManager.class), Method.getMethod(GET_CONTEXT));
		// The ContextManager from get() must be below this on the stack for the virtual call.
		loadThis();
		invokeVirtual(Type.getType(ContextManager.class), Method.getMethod(ON_RUNNABLE_STARTED));
	}

	/**
	 * AdviceAdapter runs this before every return and every athrow in the method itself. Thrown
	 * exits are left to onUncaughtException, so every path ends exactly once.
	 */
	@Override
	protected void onMethodExit(int opcode) {
		if (opcode != ATHROW) {
			emitRunnableEnded();
		}
	}

	void emitRunnableEnded() {
		invokeStatic(Type.getType(ContextManager.class), Method.getMethod(GET_CONTEXT));
		loadThis();
		invokeVirtual(Type.getType(ContextManager.class), Method.getMethod(ON_RUNNABLE_ENDED));
	}

	@Override
	public void onUncaughtException() {
		emitRunnableEnded();
	}

	private static final java.lang.reflect.Method GET_CONTEXT = ReflectionUtil.findPublicMethod(ContextManager.class,
			"get");
	private static final java.lang.reflect.Method ON_RUNNABLE_STARTED = ReflectionUtil
			.findPublicMethod(ContextManager.class, "onRunnableStarted");
	private static final java.lang.reflect.Method ON_RUNNABLE_ENDED = ReflectionUtil
			.findPublicMethod(ContextManager.class, "onRunnableEnded");

}
