/*
 * Selects request-input methods for instrumentation. Instance methods getParameterMap(),
 * getParameterNames(), getParameter(String) and getParameterValues(String) are wrapped by
 * ParamResolutionAdvice, which runs the method inside a parameter-resolution scope and passes the
 * receiver to processParametersResolved on entry. A no-argument getInputStream() is wrapped by
 * InputStreamGetAdvice, which hands the returned stream to the controller. Each match marks the
 * ChangeResult as changed and records and logs a message.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.input;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

public class InputParamVisitor extends ClassVisitor {

    public InputParamVisitor(ClassVisitor cv, InstrumentationContext c) {
        super(AsmTypes.asmApiVersion(), cv);
        context = c;
        changer = context.getChanger();
    }

    private InstrumentationContext context;
    private ChangeResult changer;

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        Type args[] = Type.getArgumentTypes(desc);
        // Static methods are excluded because ParamResolutionAdvice loads local slot 0 as the
        // receiver, which only an instance method holds; the getInputStream branch has no such
        // check.
        if ((access & Opcodes.ACC_STATIC) == 0 && isParamResolver(name, args)) {
            changer.changed();
            changer.addChange("Added parameter resolving method to " + context.getClassName() + "." + name + "()");
            logger.debug("Added parameter resolving method to {}.{}()", context.getClassName(), name);
            mv = new ParamResolutionAdvice(mv, access, name, desc);
        } else if (isInputStreamGetter(name, args)) {
            changer.changed();
            changer.addChange("Added request inputstream retrieval method to " + context.getClassName() + "." + name
                    + "()");
            logger.debug("Added request inputstream retrieval method to {}.{}()", context.getClassName(), name);
            mv = new InputStreamGetAdvice(mv, access, name, desc);
        }

        return mv;
    }

    /**
     * Detects a getInputStream() method that takes no arguments.
     */
    private boolean isInputStreamGetter(String name, Type[] args) {
        return (args.length == 0 && "getInputStream".equals(name));
    }

    /**
     * Arity is checked first: with no arguments only the name counts, with one the argument must
     * be java.lang.String, so getParameter(int) or getParameter(String, String) return false.
     */
    private boolean isParamResolver(String name, Type[] args) {
        switch (args.length) {
        case 0:
            return "getParameterMap".equals(name) || "getParameterNames".equals(name);

        case 1:
            return "java.lang.String".equals(args[0].getClassName())
                    && ("getParameter".equals(name) || "getParameterValues".equals(name));

        default:
            return false;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(InputParamVisitor.class);
}
