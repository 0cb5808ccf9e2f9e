/*
 * Wraps every method visitor of the delegate in ASM's JSRInlinerAdapter, so JSR/RET subroutines
 * are inlined before the wrapped visitors receive the method.
 */
package com.telrenix.contrast.runtime.agent;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.commons.JSRInlinerAdapter;

public class JsrInliningClassVisitor extends ClassVisitor {

	JsrInliningClassVisitor(final int api, final ClassVisitor cv) {
		super(api,cv);
	}

	@Override
	public MethodVisitor visitMethod(final int access, final String name,
            final String desc, final String signature,
            final String[] exceptions) {
		
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// The adapter buffers the method and passes the inlined code to mv when the method ends.
		return new JSRInlinerAdapter(mv,access,name,desc, signature,exceptions);
	}

}
