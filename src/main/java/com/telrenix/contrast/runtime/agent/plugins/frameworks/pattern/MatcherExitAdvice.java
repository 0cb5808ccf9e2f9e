package com.telrenix.contrast.runtime.agent.plugins.frameworks.pattern;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.regex.Matcher;

/**
 * MethodVisitor which, when Pattern.matcher(CharSequence) returns normally,
 * stores the returned Matcher in a local and calls
 * PatternController.onJavaPatternUsed with the input, the Pattern and the
 * Matcher.
 */
public class MatcherExitAdvice extends AdviceAdapter {

	protected MatcherExitAdvice(MethodVisitor mv, int access, String name,
			String description) {
		super(AsmTypes.asmApiVersion(), mv, access, name, description);
	}

	@Override
	protected void onMethodExit(int opcode) {
		if (opcode != ATHROW) {
			// capture the return value as local
			int returnSlot = newLocal(Type.getType(Matcher.class));
			// dup keeps the Matcher on the stack for the method's own return. The copy is stored
			// so it can be pushed after the controller and the other arguments.
			dup();
			storeLocal(returnSlot);
			// get the singleton and prepare to notify on the event
			invokeStatic(controllerType,
			    com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(GET_INSTANCE_METHOD));
			// Pushed in onJavaPatternUsed's parameter order: the CharSequence input as casted,
			// this Pattern, then the returned Matcher.
			loadArg(0);
			loadThis();
			loadLocal(returnSlot);
			invokeVirtual(controllerType,
			    com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(ON_JAVA_PATTERN_USED_METHOD));
		}
		super.onMethodEnter();
	}

	private Type controllerType = Type.getType(PatternController.class);

	/**
	 * Resolved once at class load. The ASM Method built from it must match the sensor's real
	 * signature.
	 */
	private final static Method ON_JAVA_PATTERN_USED_METHOD =
	    ReflectionUtil.findPublicMethod(PatternController.class,
			    "onJavaPatternUsed");
	
	private final static Method GET_INSTANCE_METHOD =
	    ReflectionUtil.findPublicMethod(PatternController.class, "get");

}
