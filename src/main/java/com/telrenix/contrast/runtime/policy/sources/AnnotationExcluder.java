/*
 * Excludes a method when a configured annotation name appears on the method itself or, for an
 * instrumented method, on the getter paired with it.
 */
package com.telrenix.contrast.runtime.policy.sources;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.plugins.security.MethodInstrumenter;
import com.telrenix.contrast.runtime.model.ContrastMethod;

public class AnnotationExcluder implements IMethodExcluder{
	private static final Logger LOG = Logger.getLogger(AnnotationExcluder.class);

	private String annotation;

	public AnnotationExcluder(String annotation){
		this.annotation = annotation;
	}

	public boolean shouldExclude(ContrastMethod m) {
		for(String s : m.getAnnotations()){
			if(annotation.equals(s)){
				LOG.trace("Found @" + s + " on " + m.toString());
				return true;
			}
		}

		// also look for the annotation on the matching getter
		String s = "get" + m.getMethodName().substring(3);
		if (m instanceof MethodInstrumenter && ((MethodInstrumenter)m).getOwner().hasMethodRule(s,annotation)) {
			LOG.trace("Found @" + annotation + " on getter [" + s + "]");
			return true;
		}

		LOG.trace("Not excluding: required annotation on either setter/getter for " + m.toString());
		return false;
	}

	@Override
	public String toString() {
		return "Annotation excluder: " + annotation;
	}

}
