/*
 * Rule provider for unchecked Spring data binding that works only by changing the bytecode of one
 * Spring class. It contributes neither a response watcher nor an application analyzer, so both of
 * those getters return null.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.autobinding;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

@DontObfuscate
public class SpringAutoBindingRule extends RuleProvider {

    /**
     * Slash-separated internal JVM name of the nested invoker class, because it is compared with
     * InstrumentationContext.getInternalClassName().
     */
    private final static String servletInvokerClassName = "org/springframework/web/servlet/mvc/annotation/AnnotationMethodHandlerAdapter$ServletHandlerMethodInvoker";

    @Override
    public ClassVisitor getVisitor(ClassVisitor cv, InstrumentationContext ic) {
        // only instrument the class that owns the doBind method
        if (servletInvokerClassName.equals(ic.getInternalClassName())) {
            // Every other class keeps the visitor it came with, unchanged.
            cv = new SpringAutobindingVisitor(cv, ic);
        }
        return cv;
    }

    @Override
    public HttpWatcher getResponseWatcher() {
        return null;
    }

    @Override
    public ApplicationAnalyzer getApplicationAnalyzer() {
        return null;
    }

}
