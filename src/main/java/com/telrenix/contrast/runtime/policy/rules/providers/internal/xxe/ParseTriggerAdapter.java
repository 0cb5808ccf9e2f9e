/*
 * Wraps each instrumented parse method so that XXEController.docBuilderParseTrigger runs on entry
 * and leaveParserTriggerScope runs on every exit. The entry call opens a trigger scope that the
 * controller does not close itself, so this adapter pairs it. Normal returns get the leave call
 * before the return instruction. A catch-all Throwable handler appended after the body covers
 * exceptional exits, calls leave and rethrows.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.xxe;

import com.telrenix.contrast.org.objectweb.asm.Label;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

public class ParseTriggerAdapter extends AdviceAdapter {

	private static final String throwableType        = Type.getInternalName(Throwable.class);
	private static final String leaveScopeMethodName = "leaveParserTriggerScope";
	private static final String parseMethodName      = "docBuilderParseTrigger";

	private static final Method leaveScopeMethod = ReflectionUtil.findPublicMethod(XXEController.class, leaveScopeMethodName);
	
	private Label enterLabel   = new Label();
	private Label exitLabel    = new Label();
	private Label handlerLabel = new Label();
	
	protected ParseTriggerAdapter(int api, MethodVisitor mv, int access, String name, String desc) {
		super(api, mv, access, name, desc);
	}

	@Override
	protected void onMethodEnter() {

		// The protected range starts before the trigger call, so a throw from the sensor itself
		// still reaches the handler that leaves the scope.
		visitLabel(enterLabel);
		visitIntInsn(ALOAD, 0);
		visitIntInsn(ALOAD, 1);

		Method method = ReflectionUtil.findPublicMethod(XXEController.class, parseMethodName);
		
		visitMethodInsn(
		    INVOKESTATIC,
		    Type.getInternalName(XXEController.class), 
		    parseMethodName,
		    Type.getMethodDescriptor(method));
		
		super.onMethodEnter();
	}

	
	@Override
  protected void onMethodExit(int opcode) {
		// Throws are skipped here because the handler emitted in visitMaxs leaves the scope for
		// them; calling leave here too would leave twice.
		if (opcode != ATHROW) {
			emitLeaveScopeCall();
		}
		super.onMethodExit(opcode);
  }

	
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {

		visitLabel(exitLabel);                               // Label goes at the end of the method
		visitLabel(handlerLabel);                            // Handle it when we catch it
	    
		// The leave call takes no arguments, so the caught Throwable stays on the stack for the
		// ATHROW that follows.
		emitLeaveScopeCall();		
		visitInsn(ATHROW);									 // Rethrow the exception after we clean up
	    
		// Add the try/catch block...goes at end of method
		visitTryCatchBlock(enterLabel, exitLabel, handlerLabel, throwableType);
	  
	    super.visitMaxs(maxStack, maxLocals);
	  }
	

	private void emitLeaveScopeCall() {
		visitMethodInsn(
	    INVOKESTATIC,
	    Type.getInternalName(XXEController.class), 
	    leaveScopeMethodName,
	    Type.getMethodDescriptor(leaveScopeMethod));
	}
}
