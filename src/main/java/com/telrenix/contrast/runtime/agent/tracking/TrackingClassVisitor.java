/*
 * Wraps an ASM visitor and appends a public transient boolean marker field to each class passed
 * through it.
 */
package com.telrenix.contrast.runtime.agent.tracking;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.runtime.util.AsmTypes;

/**
 * Adds a transient boolean marker field to every visited class.
 */
public class TrackingClassVisitor extends ClassVisitor implements Opcodes {

	public TrackingClassVisitor(ClassVisitor cv) {
		super(AsmTypes.asmApiVersion(), cv);
	}
	
	@Override
	public void visitEnd() {
        // Emitted at visitEnd, after all existing members; descriptor Z means boolean.
        super.visitField(
                ACC_PUBLIC|ACC_TRANSIENT, "$$CONTRAST_TRACKED$$", "Z", null, null);
        super.visitEnd();
	}
}
