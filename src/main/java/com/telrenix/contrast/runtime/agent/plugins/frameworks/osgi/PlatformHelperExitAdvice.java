/*
 * Injects a static call to GlassFishController.addBootDelegationProperty before each normal return
 * of the advised method, passing it the value about to be returned.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.osgi;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

class PlatformHelperExitAdvice extends AdviceAdapter implements Opcodes {

	protected PlatformHelperExitAdvice(MethodVisitor mv, int access,
			String name, String desc) {
		super(AsmTypes.asmApiVersion(), mv, access, name, desc);
	}

	@Override
	protected void onMethodExit(int opcode) {
		// AdviceAdapter also calls this hook before athrow, but there is no return value to pass
		// then, so only normal returns get the callback.
		if (opcode != ATHROW) {
			LOG.debug("Adding PlatformHelper callback to readPlatformConfig() method");
			Method m =
			    ReflectionUtil.findPublicMethod(GlassFishController.class,
			                                    ADD_PROPERTY_METHOD_NAME);
			// dup leaves a copy of the return value on top of the stack. The static call consumes
			// that copy and returns void, so the original value is still on the stack for the
			// return instruction.
			dup();
			visitMethodInsn(INVOKESTATIC,
			    Type.getInternalName(GlassFishController.class),
			    ADD_PROPERTY_METHOD_NAME,
			    Type.getMethodDescriptor(m));
		}
		super.onMethodExit(opcode);
	}

	private final static String ADD_PROPERTY_METHOD_NAME =
	    "addBootDelegationProperty";

	private static final Logger LOG =
	    Logger.getLogger(PlatformHelperExitAdvice.class);
}
