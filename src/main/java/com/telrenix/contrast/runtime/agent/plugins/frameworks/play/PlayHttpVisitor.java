/*
 * Instruments the class that receives Play requests. Methods named onRequestReceived get
 * RequestReceivedAdvice, which calls the request sensor on entry, and methods named
 * onRequestCompletion get RequestCompletionAdvice, which calls the completion sensor on exit. The
 * class name stored by visit is used only in the log message.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.play;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.lang.reflect.Modifier;

/**
 * Instruments the Play Global class
 * 
 */
public class PlayHttpVisitor extends ClassVisitor {

    public PlayHttpVisitor(ClassVisitor cv, InstrumentationContext context) {
        super(AsmTypes.asmApiVersion(), cv);
        changer = context.getChanger();
        changer.addAdapter("PlayHttpAdapter");
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        // The class is marked changed as soon as it is visited, before any method is seen, so it
        // counts as changed even if it has neither method.
        changer.changed();
        changer.addChange("Added Play global");
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        boolean isConcrete = !Modifier.isNative(access) && !Modifier.isAbstract(access);
        if (!isConcrete) {
            return mv;
        }
        // Matching is by name only, so every overload with that name is wrapped whatever its
        // descriptor; RequestReceivedAdvice still needs an object reference as the first argument.
        if ("onRequestReceived".equals(name)) {
            logger.info("Instrumenting Play.onRequestStart for class " + className + " (desc=" + desc + ")");
            mv = new RequestReceivedAdvice(className, mv, access, name, desc);
        } else if ("onRequestCompletion".equals(name)) {
            mv = new RequestCompletionAdvice(className, mv, access, name, desc);
        }
        return mv;
    }

    private ChangeResult changer;
    private String className;

    private static final Logger logger = Logger.getLogger(PlayHttpVisitor.class);
}
