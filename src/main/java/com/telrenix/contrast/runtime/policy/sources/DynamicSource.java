/*
 * Policy node that accepts a method as a dynamic source when it is a setter whose declaring class
 * satisfies a matcher and no excluder rejects it; both arrays must be set before match runs.
 */
package com.telrenix.contrast.runtime.policy.sources;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.policy.PolicyNode;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.lang.reflect.Modifier;

@DontObfuscate
public class DynamicSource extends PolicyNode {

	String id;
	AbstractClassMatcher[] matchers;

	IMethodExcluder[] excluders;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public AbstractClassMatcher[] getMatchers() {
		return matchers;
	}

	public void setMatchers(AbstractClassMatcher[] matchers) {
		this.matchers = matchers;
	}

	public IMethodExcluder[] getExcluders() {
		return excluders;
	}

	public void setExcluders(IMethodExcluder[] excluders) {
		this.excluders = excluders;
	}

	public boolean match(ContrastMethod m) {
		for (AbstractClassMatcher matcher : matchers) {
			// A static method is skipped by any matcher that does not include statics, so a static
			// setFoo checked only against such matchers returns false.
			if (Modifier.isStatic(m.getFlags()) && !matcher.shouldIncludeStatic()) {
				continue;
			}
			if (m.getMethodName().startsWith("set") && matcher.matches(m.getDeclaringClass())) {
				// The first matcher that accepts decides the result; the remaining matchers are
				// not consulted once the excluders have run.
				for (IMethodExcluder excluder : excluders) {
					if (excluder.shouldExclude(m)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "DynamicSource:" + id 
				+ ", matchers=[" + StringUtil.join(matchers) + "]"
		        + ", excluders=[" + StringUtil.join(excluders) + "]";
	}

}
