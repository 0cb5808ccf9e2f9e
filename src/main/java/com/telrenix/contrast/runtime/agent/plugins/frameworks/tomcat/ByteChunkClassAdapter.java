/*
 * Wraps each non-abstract, non-native recycle method so that, on normal return, the ByteChunk
 * instance is passed to TomcatController.onRecycleBytes via OnRecycleBytesAdvice. That sensor only
 * reads the buff field and deletes its trace while the thread-local request flag set by the
 * Request recycle advice is true.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.tomcat;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.lang.reflect.Modifier;

public class ByteChunkClassAdapter extends ClassVisitor {
	
	private ChangeResult changeResult;

	public ByteChunkClassAdapter(ClassVisitor cv, InstrumentationContext ctx) {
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

		// Abstract and native methods have no bytecode body to inject into; matching is by name
		// alone, so recycle methods with any descriptor are all wrapped.
		if (!abstractOrNative) {
			// Find the matching "recycle" method.
			if ("recycle".equals(name)){
					LOG.info("Instrumenting Tomcat's ByteChunk recycle() method");
					changeResult.changed();
					changeResult.addChange("Added Tomcat Controller onRecycleBytes call to ByteChunk");
					mv = new OnRecycleBytesAdvice(mv, access, name, desc);
			}
		}
		
		return mv;
	}
	
	private static final Logger LOG = Logger
			.getLogger(ByteChunkClassAdapter.class);
}
