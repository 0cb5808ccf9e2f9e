/*
 * Wraps the write and print methods of an output stream class in ResponseWriteMethodAdapter. A
 * method is wrapped only when it passes the instrumentable-modifier check, its name is listed and
 * its descriptor is one of the listed void forms. Each wrap records a message naming the class,
 * method and descriptor in the shared change result and marks it changed. Nothing is logged.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.response;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.util.Arrays;
import java.util.List;

public class ServletOutputStreamClassVisitor extends ClassVisitor {

    public ServletOutputStreamClassVisitor(ClassVisitor cv, InstrumentationContext context) {
        super(AsmTypes.asmApiVersion(), cv);
        changer = context.getChanger();
        className = context.getClassName();
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
                                     String signature, String[] exceptions) {
        MethodVisitor delegate = super.visitMethod(access, name, desc, signature,
                exceptions);

        // A method that fails the access check passes through untouched, even when its name and
        // descriptor match.
        if (AsmTypes.isInstrumentableModifier(access)) {
            // For example, write([BII)V for write(byte[], int, int) is wrapped, while println is
            // never wrapped because its name is not listed.
            if (WRITE_METHOD_NAMES.contains(name) &&
                WRITE_DESCRIPTORS.contains(desc)) {
                delegate = new ResponseWriteMethodAdapter(delegate, access, name, desc);
                changer.addChange("Adding HTTP response writing to "+className+"."+name+desc);
                changer.changed();
            }
        }
        return delegate;
    }

    private boolean isOutputStreamGetter(String name, String desc){

        Type[] argTypes = Type.getArgumentTypes(desc);
        boolean isOutputStreamGetter = false;

        if("getOutput".equals(name) &&
           argTypes.length == 0 &&
           className.endsWith("ServetOutputStreamImpl"))
            isOutputStreamGetter = true;

        return isOutputStreamGetter;
    }
    /**
     * Method names suspected of performing a write to the response.
     */
    private static final List<String> WRITE_METHOD_NAMES =
            Arrays.asList("write", "print");

    /**
     * Method descriptors of write method signatures.
     */
    private static final List<String> WRITE_DESCRIPTORS = Arrays.asList(
            "(I)V",
            "([CII)V",
            "([BII)V",
            "([B)V",
            "(S)V",
            "(J)V",
            "(D)V",
            "(F)V",
            "(C)V",
            "(B)V",
            "(Z)V",
            "(Ljava/lang/String;)V");

    private ChangeResult changer;
    private String className;
}
