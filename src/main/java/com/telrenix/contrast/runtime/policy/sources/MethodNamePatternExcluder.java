/*
 * Excludes a method whose name fits a configured regular expression in full.
 */
package com.telrenix.contrast.runtime.policy.sources;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.model.ContrastMethod;

import java.util.regex.Pattern;

public class MethodNamePatternExcluder implements IMethodExcluder {
	private static final Logger LOG = Logger.getLogger(MethodNamePatternExcluder.class);

	private Pattern pattern;

	public MethodNamePatternExcluder(Pattern p){
		this.pattern = p;
	}

	public boolean shouldExclude(ContrastMethod m) {
		LOG.trace("Checking if method " + m.getMethodName() + " matches " + pattern.pattern());
		// matches() requires the whole name to fit, so the pattern get.* excludes getName but the
		// pattern Name does not.
		return pattern.matcher(m.getMethodName()).matches();
	}

	@Override
	public String toString() {
		return "Annotation excluder: " + pattern.pattern();
	}

}
