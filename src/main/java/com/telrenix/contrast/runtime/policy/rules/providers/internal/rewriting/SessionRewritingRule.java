/*
 * Rule provider that instruments no classes and runs no application analysis. Its only active part
 * is a response watcher that reports session IDs carried in request URIs.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.rewriting;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

@DontObfuscate
public class SessionRewritingRule extends RuleProvider {

	@Override
	public ClassVisitor getVisitor(ClassVisitor cv, InstrumentationContext context) {
		return cv;
	}

	@Override
	public HttpWatcher getResponseWatcher() {
		// A new watcher is built on each call, so repeated calls never share one instance.
		return new SessionRewritingWatcher();
	}

	@Override
	public ApplicationAnalyzer getApplicationAnalyzer() {
		return null;
	}

}
