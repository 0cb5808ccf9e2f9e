/*
 * Holds one policy method-name pattern, unescaped and split at its wildcards once at construction,
 * so each matches call only walks the pieces against a name. getSimplePattern returns the text as
 * given, and toString returns the unescaped form.
 */
package com.telrenix.contrast.runtime.policy;

import com.telrenix.contrast.org.apache.commons.lang.StringEscapeUtils;
import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * A method-name pattern from the policy. "*" matches any run of characters, including none;
 * every other character matches itself. XML entities left in the text, such as
 * "&amp;lt;init&amp;gt;", are unescaped before matching.
 */
@DontObfuscate
public class SimplePattern {

	/** The pattern text as given */
	private final String simplePattern;

	/** The unescaped pattern */
	private final String pattern;

	/** The unescaped pattern, split at each "*" */
	private final String[] parts;

	public SimplePattern(String simplePattern) {
		this.simplePattern = simplePattern;
		this.pattern = StringEscapeUtils.unescapeXml(simplePattern);
		// The -1 limit keeps trailing empty pieces: "get*" splits to ["get", ""] and "*" to ["",
		// ""], so a trailing or lone "*" still takes the wildcard path.
		this.parts = pattern.split("\\*", -1);
	}

	public String getSimplePattern() {
		return simplePattern;
	}

	public boolean matches(String methodName) {
		if (parts.length == 1) {
			return parts[0].equals(methodName);
		}
		// The first part must start the name and the last must end it, with the middle parts
		// found in order between them, none overlapping.
		String last = parts[parts.length - 1];
		if (!methodName.startsWith(parts[0]) || !methodName.endsWith(last)
				|| methodName.length() < parts[0].length() + last.length()) {
			return false;
		}
		int pos = parts[0].length();
		int end = methodName.length() - last.length();
		for (int i = 1; i < parts.length - 1; i++) {
			// Taking the earliest occurrence of each middle piece leaves the most room for the
			// rest, so no backtracking is needed.
			pos = methodName.indexOf(parts[i], pos);
			if (pos < 0 || pos + parts[i].length() > end) {
				return false;
			}
			pos += parts[i].length();
		}
		return true;
	}

	/** The unescaped pattern, as used in the policy's signature keys. */
	@Override
	public String toString() {
		return pattern;
	}
}
