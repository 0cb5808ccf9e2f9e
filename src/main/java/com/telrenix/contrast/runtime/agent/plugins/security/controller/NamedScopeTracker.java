/*
 * Keeps a separate stack of scope names for each thread, created empty on first use. enterScope
 * pushes a name, leaveScope removes the first equal entry counting from the bottom, and inScope
 * compares the name character by character against every entry, so a name entered once does not
 * count as nested. The name passed to inScope must not be null.
 */
package com.telrenix.contrast.runtime.agent.plugins.security.controller;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.util.Stack;

@DontObfuscate
public class NamedScopeTracker extends ThreadLocal<Stack<String>> {

	@Override
	public Stack<String> initialValue() {
		return new Stack<String>();
	}

	// true when the name is on the stack more than once
	public boolean inScope(String name) {

		Stack<String> active = this.get();

		int matches = 0;
		
		char[] nameC = new char[name.length()];
		for (int i=0; i < nameC.length; i++) {
			nameC[i] = name.charAt(i);
		}

		for (String s : active) {
			
			char [] sC = new char[s.length()];
			for (int i=0; i < sC.length; i++) {
				sC[i] = s.charAt(i);
			}
			
			if (StringUtil.arrayEquals (nameC, sC)) {
				// Returns at the second match; e.g. stack [a, b, a] with name a gives true, while
				// [a, b] gives false.
				if (++matches > 1) {
					return true;
				}
			}
		}
		return false;
	}

	public void enterScope(String name) {
		this.get().push(name);
	}

	public void leaveScope(String name) {
		this.get().remove(name);
	}

	@Override
	public String toString() {
		return formatStack();
	}

	private String formatStack() {
		Stack<String> active = this.get();
		StringBuilder sb = new StringBuilder();
		sb.append("== STACK START\r\n");
		for (String s : active) {
			sb.append("Stack: " + s + "\r\n");
		}
		sb.append("== STACK END\r\n");
		return sb.toString();
	}
}
