/*
 * Supplies a rule provider that adds no bytecode instrumentation and no application analysis. Its
 * only active part is a form-tag response watcher, created once per provider and returned on every
 * call.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.pollution;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.FormTagWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

@DontObfuscate
public class ParameterPollutionRule extends RuleProvider {

    /**
     * All callers of getResponseWatcher share this one watcher, so any state it keeps spans every
     * response it sees.
     */
    private FormTagWatcher watcher = new ParameterPollutionWatcher();

    @Override
    public ClassVisitor getVisitor(ClassVisitor cv, InstrumentationContext context) {
    	// Returning the given visitor unchanged leaves loaded classes untouched.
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
