package com.telrenix.contrast.runtime.agent.plugins.frameworks.tomcat;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Advice responsible for calling the TomcatController onRecycle method
 * 
 */
public class OnRecycleAdvice extends AdviceAdapter {

	/**
	 * Construct a new {@link OnRecycleAdvice} instance.
	 * 
	 * @param mv
	 * @param access
	 * @param name
	 * @param desc
	 */
	protected OnRecycleAdvice(MethodVisitor mv, int access, String name,
			String desc) {
		super(AsmTypes.asmApiVersion(), mv, access, name, desc);
	}

	/**
	 * Emit bytecode for calling onRecycle.
	 */
	@Override
	protected void onMethodExit(int opcode) {
		// Exits by throw skip the call, so a recycle() that fails leaves the trace in place.
		if(opcode != ATHROW) {
			// The JspWriterImpl itself becomes the single Object argument of onRecycle.
			loadThis();
			invokeStatic(Type.getType(TomcatController.class), 
					com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(onRecycleMethod));
		}
		
		super.onMethodExit(opcode);
	}

	/**
	 * This is resolved once when the class loads, and the name must match a public method of
	 * TomcatController.
	 */
	private static final Method onRecycleMethod = ReflectionUtil
			.findPublicMethod(TomcatController.class, "onRecycle"); //$NON-NLS-1$

}
