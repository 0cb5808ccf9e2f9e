/*
 * Wraps the class visitor for GlassFish's PlatformHelper and attaches PlatformHelperExitAdvice to
 * every method named readPlatformConfiguration, whatever its descriptor, so each overload gets the
 * advice. All other methods keep the delegate's visitor unchanged.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.osgi;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.runtime.util.AsmTypes;

public class PlatformHelperClassVisitor extends ClassVisitor {

	public PlatformHelperClassVisitor(ClassVisitor cv) {
		super(AsmTypes.asmApiVersion(), cv);
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String descriptor,
			String signature, String[] exceptions) {
		MethodVisitor mv =
		    super.visitMethod(access, name, descriptor, signature, exceptions);
		// super.visitMethod runs first, so the advice wraps the delegate's visitor and the
		// method's bytecode still reaches the writer.
		if (!READ_PLATFORM_METHOD_NAME.equals(name)) {
			return mv;
		}
		else {
			LOG.debug("Found PlatformHelper.readPlatformConfig() method");
			return new PlatformHelperExitAdvice(mv, access, name, descriptor);
		}
	}
	
	private final static String READ_PLATFORM_METHOD_NAME = "readPlatformConfiguration";
	
	private static final Logger LOG =
	    Logger.getLogger(PlatformHelperClassVisitor.class);
}
