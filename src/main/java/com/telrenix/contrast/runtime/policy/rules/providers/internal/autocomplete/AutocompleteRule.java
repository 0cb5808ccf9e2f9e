/*
 * Rule provider for forms that lack autocomplete control. It leaves bytecode untouched by
 * returning the visitor it is given, and works only by watching response content through a single
 * AutocompleteWatcher.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.autocomplete;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

@DontObfuscate
public class AutocompleteRule extends RuleProvider {

    /**
     * Created once with the rule, so every getResponseWatcher() call returns the same instance.
     */
    AutocompleteWatcher watcher = new AutocompleteWatcher();

    @Override
    public ClassVisitor getVisitor(ClassVisitor cv, InstrumentationContext ic) {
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
