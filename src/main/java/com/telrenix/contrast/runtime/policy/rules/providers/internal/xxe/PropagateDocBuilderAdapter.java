/*
 * After newDocumentBuilder returns normally, passes the factory and the new builder to
 * XXEController.propagateDocumentBuilder so the builder can inherit the factory's XXE trace.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.xxe;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

public class PropagateDocBuilderAdapter extends AdviceAdapter {

	private static final String propagateMethodName = "propagateDocumentBuilder";
	private static final Method propagateMethod = ReflectionUtil.findPublicMethod(XXEController.class, propagateMethodName);
	

	protected PropagateDocBuilderAdapter(int api, MethodVisitor mv, int access, String name, String desc) {
		super(api, mv, access, name, desc);
	}

	@Override
	protected void onMethodExit(int opcode) {
		
		if (opcode != ATHROW) {
			// Stack trace of the steps: [builder] becomes [builder, builder]; the receiver is
			// pushed and swapped under the copy, giving [builder, factory, builder]. The void
			// static call consumes the top two, leaving the original builder for the return
			// instruction.
			dup();               // Add another reference to the return value on the stack
			visitIntInsn(ALOAD, 0);
			swap();              // the sensor takes (this [factory], result [builder])

			visitMethodInsn(
			    INVOKESTATIC,
			    Type.getInternalName(XXEController.class), 
			    propagateMethodName,
			    Type.getMethodDescriptor(propagateMethod));
		}
		
		super.onMethodExit(opcode);

	}
	
}
