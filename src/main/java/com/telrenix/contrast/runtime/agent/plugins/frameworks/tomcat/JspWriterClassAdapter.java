/*
 * Instruments recycle methods of the writer class so that, after each normal return, the writer is
 * passed to TomcatController.onRecycle, which reads its cb field and deletes that object's trace
 * from the event map. The adapter name is registered once in the constructor, and each wrapped
 * method also records a change and logs at info level.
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
 * Instruments recycle in calls to Tomcat's JspWriterImpl
 */
public class JspWriterClassAdapter extends ClassVisitor {
	
	private static final Logger LOG = Logger.getLogger(JspWriterClassAdapter.class);
	private ChangeResult changeResult;
	
	public JspWriterClassAdapter(ClassVisitor cv, InstrumentationContext ctx) {
		super(AsmTypes.asmApiVersion(), cv);
		this.changeResult = ctx.getChanger();
		changeResult.addAdapter(getClass().getSimpleName());
	}
	
	/**
	 * Visit methods to find a <code>recycle()</code> method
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
					LOG.info("Instrumenting Tomcat's JspWriterImpl recylce() method");
					changeResult.changed();
					changeResult.addChange("Added Tomcat Controller onRecycle call to JspWriterImpl");
					// Unlike the ByteChunk and CharChunk sensors, onRecycle does not check the
					// per-thread request flag, so the trace is deleted on every recycle.
					mv = new OnRecycleAdvice(mv, access, name, desc);
			}
		}
		
		return mv;
	}
}
