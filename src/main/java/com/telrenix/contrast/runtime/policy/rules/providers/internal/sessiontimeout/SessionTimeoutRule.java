/*
 * Rule provider for the session-timeout check. It leaves classes uninstrumented and watches no
 * responses, and does its work only through a deployment-descriptor analyzer.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.sessiontimeout;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

@DontObfuscate
public class SessionTimeoutRule extends RuleProvider {

	public SessionTimeoutRule() {
	}

	@Override
	public ClassVisitor getVisitor(ClassVisitor cv, InstrumentationContext context) {
		return cv;
	}

	@Override
	public HttpWatcher getResponseWatcher() {
		// Returns null instead of a watcher, since this check reads only the descriptor text.
		return null;
	}

	@Override
	public ApplicationAnalyzer getApplicationAnalyzer() {
		// Each call builds a fresh analyzer. The analyzer has only static fields, so separate
		// instances behave identically.
		return new SessionTimeoutAnalyzer();
	}

}
