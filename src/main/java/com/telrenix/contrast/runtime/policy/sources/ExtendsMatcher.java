/*
 * Matches a method identity when one of its type names equals a configured ancestor name in dotted
 * form. The checks run in order: first the value from getMethodName, then the class name, then
 * each entry of getParameterTypes.
 */
package com.telrenix.contrast.runtime.policy.sources;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.model.MethodIdentity;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ExtendsMatcher extends AbstractClassMatcher {

	private static final Logger LOG = Logger.getLogger(ExtendsMatcher.class);

	private String           ancestor;

	public ExtendsMatcher(String ancestor, boolean includeStatic)
	{
		super(includeStatic);
		this.ancestor = ancestor;
	}

	@Override
	public boolean matches(MethodIdentity m)
	{
		String className = m.getClassName().replace('/', '.');
		String superName = m.getMethodName();
		// A null value is replaced so that the equals call below cannot throw and the check moves
		// on to the class name.
		superName = superName != null ? superName.replace('/', '.') : "";
		LOG.trace("Checking if class " + m.getClassName() + " extends " + ancestor);

		if (ancestor.equals(superName)) {
			LOG.trace("Superclass matched");
			return true;
		}

		if (ancestor.equals(className)) {
			LOG.trace("Class matched");
			return true;
		}

		List<String> interfaces = new ArrayList<String>();
		String[] parameterTypes = m.getParameterTypes();
		// Each entry is converted from slash to dot form, so java/io/Serializable becomes
		// java.io.Serializable before the exact lookup.
		for (String s : parameterTypes) {
			interfaces.add(s.replace('/', '.'));
		}
		boolean matchedOnInterface = StringUtil.contains(interfaces.toArray(ObjectShare.EMPTY_STRING_ARRAY), ancestor);

		if (matchedOnInterface) {
			LOG.trace("Matched ancestor among interfaces: " + StringUtil.join(m.getParameterTypes()));
		}

		return matchedOnInterface;
	}

	@Override
	public String toString() {
		return "Extends " + ancestor;
	}

}
