/*
 * Wraps every concrete public static method of a visited class in PlayControllerAdvice, so that
 * entry to and exit from the method call the controller sensors. Each wrapped method is recorded
 * on the instrumentation change result. visit stores the class name and version before any method
 * is visited, and visitMethod passes them along when it wraps.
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
 * Instruments the public static entry points of a Play controller
 * 
 */
public class PlayControllerVisitor extends ClassVisitor {

    public PlayControllerVisitor(ClassVisitor cv, InstrumentationContext context) {
        super(AsmTypes.asmApiVersion(), cv);
        // The adapter name is added when the visitor is built, whether or not any method is
        // wrapped later; changed() is called only for each wrapped method.
        changer = context.getChanger();
        changer.addAdapter("PlayControllerAdapter");
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        classVersion = version;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Native and abstract methods have no body to add code to, so they pass through unchanged.
        boolean isConcrete = !Modifier.isNative(access) && !Modifier.isAbstract(access);
        if (!isConcrete) {
            return mv;
        }
        // make sure this is a root endpoint
        if (Modifier.isStatic(access) && Modifier.isPublic(access)) {
            logger.info("Instrumenting Play controller entry point for class " + className + "." + name + desc);
            changer.changed();
            changer.addChange("Added Play controller endpoint to " + className + "." + name + desc);
            // For example, public static Result index() is wrapped, while an instance method or a
            // private static helper is left as it is.
            mv = new PlayControllerAdvice(className, classVersion, mv, access, name, desc);
        }
        return mv;
    }

    private ChangeResult changer;
    
    private String className;
    private int classVersion;

    private static final Logger logger = Logger.getLogger(PlayControllerVisitor.class);
}
