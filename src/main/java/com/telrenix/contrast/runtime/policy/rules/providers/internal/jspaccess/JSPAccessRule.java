/*
 * Exposes the JSP access check solely as an application analyzer, returning the class visitor as
 * given and no response watcher.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.jspaccess;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

@DontObfuscate
public class JSPAccessRule extends RuleProvider {

	@Override
	public ClassVisitor getVisitor(ClassVisitor cv,
			InstrumentationContext context) {
		return cv;
	}

	@Override
	public HttpWatcher getResponseWatcher() {
		return null;
	}

	@Override
	public ApplicationAnalyzer getApplicationAnalyzer() {
		// Each call builds a fresh JspAccessAnalyzer, which holds no instance state.
		return new JspAccessAnalyzer();
	}

}
