/*
 * Wraps the class visitor for the ORO Perl5Matcher and attaches Perl5MatchesAdvice to public
 * instance methods named matches whose two arguments are a String and the ORO Pattern. Every other
 * method keeps the delegate's visitor.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.pattern;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.lang.reflect.Modifier;

public class Perl5ClassVisitor extends ClassVisitor {
	
	public Perl5ClassVisitor(ClassVisitor cv) {
		super(AsmTypes.asmApiVersion(), cv);
	}

	/**
	 * Loops through the methods in the class looking for an implementation of
	 * matches(String, Pattern).
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		MethodVisitor mv;
		mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (Modifier.isPublic(access) && (!Modifier.isStatic(access))) {
			if (("matches".equals(name)) && isMatchesDescriptor(desc)) {
				mv = new Perl5MatchesAdvice(mv, access, name, desc);
			}
		}
		return mv;
	}

	private boolean isMatchesDescriptor(String desc) {
		Type[] argumentTypes = Type.getArgumentTypes(desc);
		// The argument count is checked before indexing, so a matches overload with fewer than two
		// arguments returns false instead of throwing. The return type is not checked.
		if (argumentTypes.length != 2) {
			return false;
		}
		else if (!"java.lang.String".equals(argumentTypes[0].getClassName())) {
			return false;
		}
		else if (!PERL5_PATTERN_CLASS_NAME.equals(argumentTypes[1]
				.getClassName())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Dotted form, because it is compared with Type.getClassName rather than with an internal
	 * name.
	 */
	private final static String PERL5_PATTERN_CLASS_NAME =
	    (new String(new char[] { 'o', 'r', 'g', '.', 'a', 'p', 'a', 'c', 'h',
			    'e' })) + ".oro.text.regex.Pattern";

}
