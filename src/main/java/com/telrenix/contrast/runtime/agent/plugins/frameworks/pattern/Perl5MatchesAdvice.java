/*
 * Injects a call to PatternController.onPerl5PatternUsed before each normal return of
 * Perl5Matcher.matches, passing the matcher, its two arguments and the boolean result. The sensor
 * methods are resolved once, when this class initializes.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.pattern;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

public class Perl5MatchesAdvice extends AdviceAdapter {

	protected Perl5MatchesAdvice(MethodVisitor mv, int access, String name,
			String desc) {
		super(AsmTypes.asmApiVersion(), mv, access, name, desc);
	}
	
	@Override
	protected void onMethodExit(int opcode) {
		if (opcode != ATHROW) {
			int returnSlot = newLocal(Type.BOOLEAN_TYPE);
			// The boolean result is duplicated and stored in a new local, so it can be passed as
			// the last argument while the original stays on the stack for the return.
			dup();
			storeLocal(returnSlot);
			// The receiver comes from get(), then this, the String, the Pattern and the stored
			// result are pushed, matching onPerl5PatternUsed(o, input, pattern, matchResult).
			invokeStatic(controllerType,
					com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(GET_INSTANCE_METHOD));
			loadThis();
			loadArg(0);
			loadArg(1);
			loadLocal(returnSlot);
			invokeVirtual(controllerType,
					com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(ON_PERL5_PATTERN_USED_METHOD));
		}
		super.onMethodExit(opcode);
	}

	private Type controllerType = Type.getType(PatternController.class);

	private final static Method ON_PERL5_PATTERN_USED_METHOD =
	    ReflectionUtil.findPublicMethod(PatternController.class,
			    "onPerl5PatternUsed");
	
	private final static Method GET_INSTANCE_METHOD =
	    ReflectionUtil.findPublicMethod(PatternController.class, "get");

}
