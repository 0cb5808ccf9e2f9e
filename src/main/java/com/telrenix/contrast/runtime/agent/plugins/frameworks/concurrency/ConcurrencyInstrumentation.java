/*
 * Picks at most one concurrency visitor for each loaded class by looking up well-known interface
 * names in the InstrumentationContext's ancestors.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.concurrency;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation;

/**
 * Wraps classes that implement Callable, Runnable or ExecutorService with visitors that report
 * their creation, submission and execution to the ContextManager.
 */
public class ConcurrencyInstrumentation extends FrameworkInstrumentation {

    /**
     * These are slash-separated internal names, and contains compares exactly, so they must match
     * the form that getAncestors uses.
     */
    private static final String CALLABLE_INTERNAL_NAME = "java/util/concurrent/Callable";
    private static final String RUNNABLE_NAME = "java/lang/Runnable";
    private static final String EXECUTOR_SERVICE_NAME = "java/util/concurrent/ExecutorService";

    public ConcurrencyInstrumentation() {
    }

    @Override
    public ClassVisitor instrumentClass(ClassVisitor cv, InstrumentationContext context) {
        ClassVisitor result = cv;
        // The checks run Callable, then Runnable, then ExecutorService, so a class that is both
        // Callable and Runnable gets only the Callable visitor.
        if (context.getAncestors().contains(CALLABLE_INTERNAL_NAME)) {
            result = new CallableClassVisitor(result, context);
        } else if (context.getAncestors().contains(RUNNABLE_NAME)) {
            result = new RunnableClassVisitor(result, context);
        } else if (context.getAncestors().contains(EXECUTOR_SERVICE_NAME)) {
            result = new ExecutorServiceVisitor(result, context);
        }
        // A class matching none of the three comes back with the given visitor.
        return result;
    }
}
