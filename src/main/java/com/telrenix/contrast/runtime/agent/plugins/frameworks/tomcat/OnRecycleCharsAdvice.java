package com.telrenix.contrast.runtime.agent.plugins.frameworks.tomcat;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Advice responsible for calling the TomcatController onRecycleChars method
 *
 */
public class OnRecycleCharsAdvice extends AdviceAdapter {

	/**
	 * Construct a new {@link OnRecycleCharsAdvice} instance.
	 * 
	 * @param mv
	 * @param access
	 * @param name
	 * @param desc
	 */
	protected OnRecycleCharsAdvice(MethodVisitor mv, int access, String name,
			String desc) {
		super(AsmTypes.asmApiVersion(), mv, access, name, desc);
	}

	/**
	 * Emit bytecode for calling onRecycleChars.
	 */
	@Override
	protected void onMethodExit(int opcode) {
		// Exits by throw skip the call, so a recycle() that fails leaves any trace in place.
		if(opcode != ATHROW) {
			// The CharChunk itself becomes the single Object argument of onRecycleChars.
			loadThis();
			invokeStatic(Type.getType(TomcatController.class), 
					com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(onRecycleCharsMethod));
		}
		
		super.onMethodExit(opcode);
	}

	/**
	 * This is resolved once when the class loads, and the name must match a public method of
	 * TomcatController.
	 */
	private static final Method onRecycleCharsMethod = ReflectionUtil
			.findPublicMethod(TomcatController.class, "onRecycleChars"); //$NON-NLS-1$
}
