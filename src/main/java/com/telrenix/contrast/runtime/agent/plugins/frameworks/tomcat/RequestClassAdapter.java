/*
 * Brackets each non-abstract, non-native recycle method with calls to
 * TomcatController.onRecycleRequestStart on entry and onRecycleRequestEnd on exit, through
 * OnRecycleRequestAdvice. Those calls set and clear a per-thread flag, and the ByteChunk and
 * CharChunk recycle sensors act only while it is set.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.tomcat;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.lang.reflect.Modifier;

/**
 * Instruments the <code>recycle()</code> method of Tomcat's Request to mark
 * the start and end of its recycling.
 */
public class RequestClassAdapter extends ClassVisitor {
	
	private ChangeResult changeResult;

	public RequestClassAdapter(ClassVisitor cv, InstrumentationContext ctx) {
		super(AsmTypes.asmApiVersion(), cv);
		this.changeResult = ctx.getChanger();
		changeResult.addAdapter(getClass().getSimpleName());
	}
	
	/**
	 * Visit methods. Instrument only those with a matching name.
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		
		boolean abstractOrNative =
			Modifier.isNative(access) || Modifier.isAbstract(access);

		if (!abstractOrNative) {
			// Find the matching "recycle" method.
			if ("recycle".equals(name)){
					LOG.info("Instrumenting Tomcat's Request recycle() method");
					changeResult.changed();
					changeResult.addChange("Added Tomcat Controller onRecycleRequestStart " +
							"and onRecycleRequestEnd call to Request");
					// The exit call has no ATHROW check, so the flag is reset even when recycle
					// throws; for example, a ByteChunk recycled inside Request.recycle on the same
					// thread is passed to deleteTrace, while one recycled afterwards is left
					// alone.
					mv = new OnRecycleRequestAdvice(mv, access, name, desc);
			}
		}
		
		return mv;
	}
	
	private static final Logger LOG = Logger
			.getLogger(RequestClassAdapter.class);
}
