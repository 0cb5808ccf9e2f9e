/*
 * Picks read methods of a visited class to wrap in InputStreamReadAdvice: the name must be read,
 * the descriptor one of the three listed, and the access flags must pass
 * AsmTypes.isInstrumentableModifier. Each match is logged and recorded on the shared ChangeResult.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.input;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.util.Arrays;
import java.util.List;

public class InputStreamReadVisitor extends ClassVisitor {

    public InputStreamReadVisitor(ClassVisitor cv, InstrumentationContext c) {
        super(AsmTypes.asmApiVersion(), cv);
        changer = c.getChanger();
        className = c.getClassName();
    }

    private ChangeResult changer;
    private String className;

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        if (AsmTypes.isInstrumentableModifier(access) && "read".equals(name) && readDescriptors.contains(desc)) {
            mv = new InputStreamReadAdvice(mv, access, name, desc);
            logger.debug("Adding HTTP request reading to {}.{}{}", className, name, desc);
            changer.addChange("Adding HTTP request reading to " + className + "." + name + desc);
            changer.changed();
        }
        return mv;
    }

    /**
     * These are the no-argument, whole-array and array-with-offset-and-length shapes that
     * InputStreamReadAdvice knows how to report; their order does not matter to contains.
     */
    private static final List<String> readDescriptors = Arrays.asList("()I","([BII)I","([B)I");
    private static final Logger logger = LoggerFactory.getLogger(InputStreamReadVisitor.class);

}
