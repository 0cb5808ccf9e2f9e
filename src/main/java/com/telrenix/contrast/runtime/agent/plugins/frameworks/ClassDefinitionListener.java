/*
 * Lets every framework in the shared FrameworkRegistry wrap the visitor chain of each class being
 * defined, while the other class-definition hook does nothing.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.FrameworkRegistry;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.agent.plugins.NewClassEventListener;

import java.security.ProtectionDomain;

/**
 * Class definition events go through all registered framework instrumentation, each of which may
 * wrap the class visitor.
 */

public class ClassDefinitionListener extends NewClassEventListener {

    private FrameworkRegistry runtime = FrameworkRegistry.getInstance();

    @Override
    public ClassVisitor createClassVisitor(ClassVisitor classWriter, InstrumentationContext context) {
        // Wrappers nest in registry order, so the last framework's visitor is outermost and sees
        // class events first; an empty registry returns the writer unchanged.
        ClassVisitor result = classWriter;
        for (FrameworkInstrumentation instr : runtime.getFrameworks()) {
            result = instr.instrumentClass(result, context);
        }
        return result;
    }

    @Override
    public void onNewClass(String className, ClassLoader classLoader, ProtectionDomain domain) {
    }

}
