/*
 * Registers the clickjacking check with no bytecode rewriting and no application analysis. The
 * constructor builds one ClickjackingWatcher, and getResponseWatcher returns that same instance on
 * every call, so the flags it sets while watching headers and chunks live in one shared object.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.clickjacking;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

/**
 * Checks for missing clickjacking framebreaker HTTP response headers
 */
@DontObfuscate
public class ClickjackingRule extends RuleProvider {
	
	ClickjackingWatcher watcher;
	
	public ClickjackingRule() {
		watcher = new ClickjackingWatcher();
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
