package com.telrenix.contrast.runtime.policy.rules.providers;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;

/**
 * Defines interface for instrumentation providers.
 * These provide instrumentation visitors.
 *
 */
@DontObfuscate
public abstract class RuleProvider {

    /**
     * Passes a visitor that needs to be constructed.
     *
     * @param cv
     * @param ctx
     */
    public abstract ClassVisitor getVisitor(ClassVisitor cv, InstrumentationContext ctx);

    /**
     * Returns the HttpWatcher, which allows
     * monitoring and rule firing around the
     * HTTP interaction.
     */
    public abstract HttpWatcher getResponseWatcher();

    /**
     * Returns the ApplicationAnalyzer, which allows
     * analyzing the application (typically source code)
     * for security findings.
     */
    public abstract ApplicationAnalyzer getApplicationAnalyzer();

    /*
     * Providers are equal when they are of the same class.
     */
    @Override
    public boolean equals(Object thatObj) {
        // Equality is by class name only, so any two instances of one provider class are equal
        // whatever their state. This also holds for same-named classes from different class
        // loaders.
        if (thatObj == null || !(thatObj instanceof RuleProvider)) {
            return false;
        }
        return thatObj.getClass().getName().equals(this.getClass().getName());
    }

    @Override
    public int hashCode() {
        // Matches equals: same class name gives the same hash.
        return this.getClass().getName().hashCode();
    }
}
