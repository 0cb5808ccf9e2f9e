/*
 * Wraps the clear methods of the class being rewritten so that, after each normal return, the
 * receiver is handed to TomcatController.onClear through OnClearAdvice. The constructor registers
 * the adapter name on the context's ChangeResult once, even if no clear method is later found,
 * while visitMethod records a change for each method it wraps.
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
 * Instruments clear in calls to Tomcat's BodyContentImpl
 */
public class BodyContentClassAdapter extends ClassVisitor {
	
	private static final Logger LOG = Logger.getLogger(BodyContentClassAdapter.class);
	private ChangeResult changeResult;
	
	public BodyContentClassAdapter(ClassVisitor cv, InstrumentationContext ctx) {
		super(AsmTypes.asmApiVersion(), cv);
		this.changeResult = ctx.getChanger();
		changeResult.addAdapter(getClass().getSimpleName());
	}
	
	/**
	 * Visit methods to find a <code>clear()</code> method
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		
		// Obtaining the downstream visitor first lets OnClearAdvice sit in front of it, so the
		// injected call is passed on down the chain.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		
		boolean abstractOrNative =
			Modifier.isNative(access) || Modifier.isAbstract(access);

		if (!abstractOrNative) {
			if ("clear".equals(name)){
					LOG.info("Instrumenting Tomcat's BodyContentImpl clear() method");
					changeResult.changed();
					changeResult.addChange("Added Tomcat Controller onClear call to BodyContentImpl");
					mv = new OnClearAdvice(mv, access, name, desc);
			}
		}
		
		return mv;
	}
}
