/*
 * Wraps the class visitor for java.util.regex.Pattern and gives MatcherExitAdvice to the public,
 * non-static matcher method that takes one CharSequence. Every other method, including any other
 * matcher overload, keeps the delegate's visitor.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.pattern;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.lang.reflect.Modifier;

public class JavaPatternClassVisitor extends ClassVisitor {

	public JavaPatternClassVisitor(ClassVisitor cv) {
		super(AsmTypes.asmApiVersion(), cv);
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			                       String signature, String[] exceptions) {
		MethodVisitor mv;
		mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (!Modifier.isStatic(access) &&
				Modifier.isPublic(access) &&
				"matcher".equals(name)) {
			if (isMatcherDescriptor(desc)) {
				mv = new MatcherExitAdvice(mv, access, name, desc);
			}
		}
		return mv;
	}

	/**
	 * Checks that the method takes a single CharSequence argument.
	 */
	private boolean isMatcherDescriptor(String desc) {
		// Type.getClassName returns dotted names.
		// "(Ljava/lang/CharSequence;)Ljava/util/regex/Matcher;" yields one argument,
		// java.lang.CharSequence, and passes, while a (String) descriptor fails. The return type
		// is not checked.
		Type[] argumentTypes = Type.getArgumentTypes(desc);
		if ((argumentTypes == null) || (argumentTypes.length != 1)) {
			return false;
		}
		else if (!argumentTypes[0].getClassName().equals("java.lang.CharSequence")) {
			return false;
		}
		return true;
	}
}
