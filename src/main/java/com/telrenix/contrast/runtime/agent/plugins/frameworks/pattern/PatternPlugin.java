/*
 * Picks classes by their slash-separated internal name: java.util.regex.Pattern gets
 * JavaPatternClassVisitor and the ORO Perl5Matcher gets Perl5ClassVisitor, each wrapping the
 * incoming visitor. A match also marks the changer as changed and records an adapter name and a
 * change description. Any other class gets the incoming visitor back untouched.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.pattern;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation;

/**
 * Plugin which instruments java.util.regex.Pattern and the ORO Perl5Matcher
 * class so that pattern usage is reported to the PatternController.
 */
public class PatternPlugin extends FrameworkInstrumentation {

	@Override
	public ClassVisitor instrumentClass(ClassVisitor cv,
			InstrumentationContext context) {
		String intClassName = context.getInternalClassName();
		if ("java/util/regex/Pattern".equals(intClassName)) {
			cv = new JavaPatternClassVisitor(cv);
			context.getChanger().changed();
			context.getChanger().addAdapter("JavaPatternVisitor");
			context.getChanger().addChange(
					"Adding pattern validation support to Pattern class");
		}
		else if (PERL5_MATCHER_CLASS_NAME.equals(intClassName)) {
			cv = new Perl5ClassVisitor(cv);
			context.getChanger().changed();
			context.getChanger().addAdapter("Perl5Visitor");
			context.getChanger().addChange(
					"Adding pattern validation support to Perl5 class");
		}
		return cv;
	}
	
	/**
	 * Internal form with slashes, to match getInternalClassName rather than the dotted names that
	 * Perl5ClassVisitor compares.
	 */
	private final static String PERL5_MATCHER_CLASS_NAME =
	    (new String(new char[] {'o', 'r', 'g', '/', 'a', 'p', 'a'})) +
			"che/oro/text/regex/Perl5Matcher";

}
