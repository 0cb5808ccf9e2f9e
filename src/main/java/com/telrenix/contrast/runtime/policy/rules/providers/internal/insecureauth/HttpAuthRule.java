/*
 * Wires the insecure-auth check in as a response watcher only, leaving class visitors untouched
 * and supplying no application analyzer.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.insecureauth;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

/**
 * Checks for clear text authentication such as Basic or Digest HTTP
 * Authorization headers.
 */
@DontObfuscate
public class HttpAuthRule extends RuleProvider {

	HttpAuthWatcher watcher;

	public HttpAuthRule() {
		// One HttpAuthWatcher is built here and returned by every getResponseWatcher call. It
		// declares no instance fields, so sharing it across requests adds no per-request state of
		// its own.
		watcher = new HttpAuthWatcher();
	}

	@Override
	public ClassVisitor getVisitor(ClassVisitor cv, InstrumentationContext context) {
		return cv;
	}

	@Override
	public HttpWatcher getResponseWatcher() {
		return watcher;
	}

	@Override
	public ApplicationAnalyzer getApplicationAnalyzer() {
		return null;
	}
}
