/*
 * Injects, before every normal return of the wrapped method, a call to the static
 * TomcatController.onClear with the receiver as its only argument.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.tomcat;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

public class OnClearAdvice extends AdviceAdapter {

	/**
	 * Construct a new {@link OnClearAdvice} instance.
	 * 
	 * @param mv
	 * @param access
	 * @param name
	 * @param desc
	 */
	protected OnClearAdvice(MethodVisitor mv, int access, String name,
			String desc) {
		super(AsmTypes.asmApiVersion(), mv, access, name, desc);
	}

	/**
	 * Emit bytecode for calling onClear.
	 */
	@Override
	protected void onMethodExit(int opcode) {
		// Exits by ATHROW are skipped, so onClear does not run when the method ends by throwing;
		// loadThis pushes the receiver that onClear(Object) expects.
		if(opcode != ATHROW) {
			loadThis();
			invokeStatic(Type.getType(TomcatController.class), 
					com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(onClearMethod));
		}
		
		super.onMethodExit(opcode);
	}

	/**
	 * Looked up once at class initialization and converted to an ASM name and descriptor at each
	 * instrumented exit.
	 */
	private static final Method onClearMethod = ReflectionUtil
			.findPublicMethod(TomcatController.class, "onClear"); //$NON-NLS-1$

}
