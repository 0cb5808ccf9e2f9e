/*
 * Matches a method identity when any string in its getStackFrames list equals the configured
 * annotation exactly; the includeStatic flag is only stored for callers.
 */
package com.telrenix.contrast.runtime.policy.sources;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.model.MethodIdentity;

import java.util.List;

public class AnnotationMatcher extends AbstractClassMatcher{
	private static final Logger LOG = Logger.getLogger(AnnotationMatcher.class);

	private String annotation;

	public AnnotationMatcher(String annotation, boolean includeStatic){
		super(includeStatic);
		this.annotation = annotation;
	}

	@Override
	public boolean matches(MethodIdentity identity) {
		LOG.trace("Checking if " + identity.getClassName() + " has @" + annotation);
		// A null list here would throw.
		List<String> annotations = identity.getStackFrames();
		// The comparison is exact and case-sensitive; the first equal entry returns true, and an
		// empty list falls through to false.
		for (String s : annotations) {
			if (s.equals(annotation)) {
				LOG.trace("Annotation detected!");
				return true;
			}
		}
		LOG.trace("The @" + annotation + " was not found on " + identity.getClassName());
		return false;
	}

	@Override
	public String toString() {
		return "Annotation: " + annotation;
	}
}
