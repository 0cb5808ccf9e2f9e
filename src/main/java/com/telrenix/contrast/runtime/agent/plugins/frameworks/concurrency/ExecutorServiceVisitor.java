/*
 * Adds submission reporting to executor methods that accept tasks: invokeAll and invokeAny with a
 * Collection first parameter, and submit with a Callable or Runnable first parameter. Each wrapped
 * method marks the InstrumentationContext's changer changed and records a note containing its
 * descriptor. The adapter name is registered with the changer when the visitor is built.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.concurrency;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

public class ExecutorServiceVisitor extends ClassVisitor {

    private InstrumentationContext context;

    public ExecutorServiceVisitor(ClassVisitor cv, InstrumentationContext context) {
        super(AsmTypes.asmApiVersion(), cv);
        this.context = context;
        // Registered at construction, so the adapter is listed for any class routed here, even if
        // no method ends up wrapped.
        context.getChanger().addAdapter("ExecutorClassAdapter");
    }

    @Override
    public MethodVisitor visitMethod(
            int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // For example, "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;" gives
        // params[0] the internal name java/util/concurrent/Callable and picks
        // CallableSubmitAdapter.
        Type[] params = Type.getArgumentTypes(desc);

        // The name test covers every invokeAll and invokeAny overload, including those with
        // timeout parameters after the collection; the first parameter must be exactly Collection.
        if (("invokeAll".equals(name) || "invokeAny".equals(name)) && hasCollectionFirstParam(params)) {
            mv = new CallablesSubmitAdapter(mv, access, name, desc);
            context.getChanger().changed();
            context.getChanger().addChange("Adding Collection<Callable> submitted sensor to " + (desc));
        } else if ("submit".equals(name) && hasCallableFirstParam(params)) {
            mv = new CallableSubmitAdapter(mv, access, name, desc);
            context.getChanger().changed();
            context.getChanger().addChange("Adding Callable submitted sensor to " + (desc));
        } else if ("submit".equals(name) && hasRunnableFirstParam(params)) {
            mv = new RunnableSubmitAdapter(mv, access, name, desc);
            context.getChanger().changed();
            context.getChanger().addChange("Adding Runnable submitted sensor to " + (desc));
        }

        return mv;
    }

    /**
     * The length check makes a no-argument method return false instead of indexing an empty array.
     */
    private boolean hasCollectionFirstParam(Type[] params) {
        if (params.length > 0 && params[0].getInternalName().equals("java/util/Collection")) {
            return true;
        }
        return false;
    }

    private boolean hasCallableFirstParam(Type[] params) {
        if (params.length > 0 && params[0].getInternalName().equals("java/util/concurrent/Callable")) {
            return true;
        }
        return false;
    }

    private boolean hasRunnableFirstParam(Type[] params) {
        if (params.length > 0 && params[0].getInternalName().equals("java/lang/Runnable")) {
            return true;
        }
        return false;
    }

}
