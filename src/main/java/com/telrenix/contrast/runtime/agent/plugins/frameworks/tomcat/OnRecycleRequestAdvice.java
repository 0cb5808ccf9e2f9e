package com.telrenix.contrast.runtime.agent.plugins.frameworks.tomcat;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Advice responsible for calling the TomcatController onRecycleRequestStart
 * and onRecycleRequestEnd methods
 * 
 */
public class OnRecycleRequestAdvice extends AdviceAdapter {

	/**
	 * Construct a new {@link OnRecycleRequestAdvice} instance.
	 * 
	 * @param mv
	 * @param access
	 * @param name
	 * @param desc
	 */
	protected OnRecycleRequestAdvice(MethodVisitor mv, int access, String name,
			String desc) {
		super(AsmTypes.asmApiVersion(), mv, access, name, desc);
	}

	/**
	 * Emit bytecode for calling onRecycleRequestStart.
	 */
	@Override
	protected void onMethodEnter() {
		// This runs before the original body, so chunk recycles made inside Request.recycle() see
		// the flag set.
		invokeStatic(Type.getType(TomcatController.class), 
				com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(onEnterMethod));
	}
	
	/**
	 * Emit bytecode for calling onRecycleRequestEnd.
	 */
	@Override
	protected void onMethodExit(int opcode) {
		// Unlike the chunk advice, there is no ATHROW check here. The end call is also emitted
		// before explicit throws, so the flag is cleared on those exits too.
		invokeStatic(Type.getType(TomcatController.class), 
				com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(onExitMethod));
		
		
		super.onMethodExit(opcode);
	}

	/**
	 * Both targets are resolved once, by name, when the class loads. The names must match public
	 * methods of TomcatController.
	 */
	private static final Method onEnterMethod = ReflectionUtil
			.findPublicMethod(TomcatController.class, "onRecycleRequestStart"); //$NON-NLS-1$
	
	private static final Method onExitMethod = ReflectionUtil
			.findPublicMethod(TomcatController.class, "onRecycleRequestEnd"); //$NON-NLS-1$

}
