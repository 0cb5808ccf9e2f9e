/*
 * Finds the highest source line number in a class. visitMethod wraps each non-abstract, non-native
 * method in a LineNumberVisitor, which reports every line through recordLine. getMaxLine returns
 * the maximum, or -1 when no line was seen, in which case countClassLines falls back to a
 * size-based estimate.
 */
package com.telrenix.contrast.runtime.agent.apps.profiling.library;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;

import java.lang.reflect.Modifier;

public class LineCountVisitor extends ClassVisitor {

	int maxLine = -1;

	int asmApi;

	public LineCountVisitor(int asmApiV5) {
		super(asmApiV5);
		this.asmApi = asmApiV5;
	}

	/**
	 * Any methods that are abstract or native will not have line numbers in them.
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor oldMV = super.visitMethod(access, name, desc, signature, exceptions);

		MethodVisitor newMV = oldMV;
		if (!(Modifier.isAbstract(access) || Modifier.isNative(access))) {
			newMV = new LineNumberVisitor(asmApi, this, oldMV);
		}
		return newMV;
	}

	void recordLine(int num) {
		if (num > maxLine) {
			maxLine = num;
		}
	}

	public int getMaxLine() {
		return maxLine;
	}
}
