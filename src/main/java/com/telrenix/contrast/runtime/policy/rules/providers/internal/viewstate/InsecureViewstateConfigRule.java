/*
 * Rule provider for insecure viewstate configuration that adds no instrumentation and no response
 * watcher. It exposes one analyzer, created with the provider and returned on every call.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.viewstate;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

@SuppressWarnings("synthetic-access")
@DontObfuscate
public class InsecureViewstateConfigRule extends RuleProvider {

    /**
     * This package-private field is built at construction, so every getApplicationAnalyzer caller
     * receives this same instance.
     */
    InsecureViewstateAnalyzer analyzer = new InsecureViewstateAnalyzer();

	public InsecureViewstateConfigRule() {
	}

	@Override
	public ClassVisitor getVisitor(ClassVisitor cv, InstrumentationContext context) {
		return cv;
	}

	@Override
	public HttpWatcher getResponseWatcher() {
		return null;
	}

	@Override
	public ApplicationAnalyzer getApplicationAnalyzer() {
		return analyzer;
	}
	}
