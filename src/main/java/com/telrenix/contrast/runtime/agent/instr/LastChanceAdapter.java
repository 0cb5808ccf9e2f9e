/*
 * Method adapter that wraps a whole method body in a catch-all Throwable handler so subclasses can
 * inject code at entry and on any escaping exception. onMethodEnter places the start label before
 * the subclass entry code. visitMaxs is reached after the body, so it places the end and handler
 * labels, runs the subclass hook, rethrows and registers the try-catch range.
 */
package com.telrenix.contrast.runtime.agent.instr;

import com.telrenix.contrast.org.objectweb.asm.Label;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.util.AsmTypes;

@DontObfuscate
public abstract class LastChanceAdapter extends AdviceAdapter {
    private static final String THROWABLE_TYPE = Type.getInternalName(Throwable.class);
    
	Label startLabel = new Label();
	Label endLabel = new Label();
	Label handlerLabel = new Label();

	protected LastChanceAdapter(MethodVisitor mv, int access, String name,
			String desc) {
		super(AsmTypes.asmApiVersion(), mv, access, name, desc);
	}

	@Override
	protected final void onMethodEnter() {
		visitLabel(startLabel);
		onMethodEnterTryBlock();
		super.onMethodEnter();
	}

	@Override
	public final void visitMaxs(int maxStack, int maxLocals) {
		visitLabel(endLabel);
		visitLabel(handlerLabel);
		onUncaughtException();
        // Throws whatever is on top of the stack, so onUncaughtException must leave the caught
        // Throwable there.
        visitInsn(ATHROW);
		visitTryCatchBlock(startLabel, endLabel, handlerLabel, THROWABLE_TYPE);
		super.visitMaxs(maxStack, maxLocals);
	}

	public abstract void onMethodEnterTryBlock();
	public abstract void onUncaughtException();
}
