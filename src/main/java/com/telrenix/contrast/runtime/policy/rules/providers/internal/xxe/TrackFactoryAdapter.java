/*
 * Adds a call to XXEController.trackDocumentBuilderFactory before each normal return of
 * newInstance, handing it the factory being returned; exits by throw are left unchanged.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.xxe;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

public class TrackFactoryAdapter extends AdviceAdapter {
	
	private static final String trackMethodName = "trackDocumentBuilderFactory";

	private static final Method trackMethod = ReflectionUtil.findPublicMethod(XXEController.class, trackMethodName);
	
	protected TrackFactoryAdapter(int api, MethodVisitor mv, int access, String name, String desc) {
		super(api, mv, access, name, desc);

	}
	

	@Override
	protected void onMethodExit(int opcode) {
		
		if (opcode != ATHROW) {
			emitTrackCall();
		}
		super.onMethodExit(opcode);
	}


	private void emitTrackCall() {
		// The copy is consumed by the void sensor call, so the returned factory is still on the
		// stack afterwards, e.g. [factory] -> [factory, factory] -> [factory].
		dup();               // Add another reference to the return value on the stack

		visitMethodInsn(
		    INVOKESTATIC,
		    Type.getInternalName(XXEController.class), 
		    trackMethodName,
		    Type.getMethodDescriptor(trackMethod));
	}
}
