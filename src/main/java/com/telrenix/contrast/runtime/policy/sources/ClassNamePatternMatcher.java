/*
 * Matches a method identity when its class name, converted to dotted form, fits a configured
 * regular expression.
 */
package com.telrenix.contrast.runtime.policy.sources;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.model.MethodIdentity;

import java.util.regex.Pattern;

public class ClassNamePatternMatcher extends AbstractClassMatcher{
	private static final Logger LOG = Logger.getLogger(ClassNamePatternMatcher.class);

	private Pattern pattern;

	public ClassNamePatternMatcher(Pattern p, boolean includeStatic){
		super(includeStatic);
		this.pattern = p;
	}

	@Override
	public boolean matches(MethodIdentity m) {
		LOG.trace("Checking if class " + m.getClassName() + " matches " + pattern.pattern());
		// Slashes become dots, so java/lang/String is tested as java.lang.String; matches() needs
		// the whole name to fit, not just a substring.
		String className = m.getClassName().replace('/', '.');
		return pattern.matcher(className).matches();
	}

	@Override
	public String toString() {
		return "Class name pattern: " + pattern.pattern();
	}

}
