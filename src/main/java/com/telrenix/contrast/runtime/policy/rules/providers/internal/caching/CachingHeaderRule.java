/*
 * Rule provider for missing cache controls that makes no bytecode changes and supplies no
 * application analyzer, working only through the response watcher it holds.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.caching;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

@DontObfuscate
public class CachingHeaderRule extends RuleProvider {

    /**
     * One watcher per rule instance; its accumulated state is shared by every caller of
     * getResponseWatcher().
     */
    CachingHeaderWatcher responseWatcher = new CachingHeaderWatcher();

    @Override
    public ClassVisitor getVisitor(ClassVisitor cv, InstrumentationContext ic) {
        return cv;
    }

    @Override
    public HttpWatcher getResponseWatcher() {
        return responseWatcher;
    }

    @Override
    public ApplicationAnalyzer getApplicationAnalyzer() {
        return null;
    }
}
