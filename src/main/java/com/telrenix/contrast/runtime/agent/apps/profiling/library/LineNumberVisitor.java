/*
 * Passes each line-number entry of one method to the owning LineCountVisitor, then forwards it
 * unchanged to the wrapped visitor so the chain still sees it.
 */
package com.telrenix.contrast.runtime.agent.apps.profiling.library;

import com.telrenix.contrast.org.objectweb.asm.Label;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;

public class LineNumberVisitor extends MethodVisitor {

	private LineCountVisitor lineCounter;

	public LineNumberVisitor(int api, LineCountVisitor lineCounter, MethodVisitor mv) {
		super(api, mv);
		this.lineCounter = lineCounter;
	}

	@Override
	public void visitLineNumber(int line, Label start) {
		lineCounter.recordLine(line);
		super.visitLineNumber(line, start);
	}
}
