/*
 * Wraps the write, print and println methods of a writer class in ResponseWriteMethodAdapter when
 * their descriptor is one of the listed void forms. Each wrap is recorded in the shared change
 * result and logged at info level. No access-flag check is applied, and the no-argument form is
 * listed, so println() is wrapped.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.response;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.util.Arrays;
import java.util.List;

public class ResponseWriterClassVisitor extends ClassVisitor {

    public ResponseWriterClassVisitor(ClassVisitor cv, InstrumentationContext context) {
        super(AsmTypes.asmApiVersion(), cv);
        className = context.getClassName();
        changer = context.getChanger();
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
                                     String signature, String[] exceptions) {
        MethodVisitor delegate = super.visitMethod(access, name, desc, signature,
                exceptions);

        // For example, print with (Ljava/lang/String;)V is not listed and stays unwrapped, while
        // write with (Ljava/lang/String;II)V is wrapped.
        if (WRITE_METHOD_NAMES.contains(name) &&
            WRITE_DESCRIPTORS.contains(desc)) {
            // The adapter wraps the downstream visitor, so its advice runs around the method's
            // original body.
            delegate = new ResponseWriteMethodAdapter(delegate, access, name, desc);
            String msg = "Adding HTTP response writing to "+className+"."+name+desc;
            changer.addChange(msg);
            changer.changed();
            logger.info(msg);
        }

        return delegate;
    }

    /**
     * Method names suspected of performing a write to the response.
     */
    private static final List<String> WRITE_METHOD_NAMES =
            Arrays.asList("write", "print", "println");

    /**
     * Method descriptors of write method signatures.
     */
    private static final List<String> WRITE_DESCRIPTORS = Arrays.asList(
            "(I)V",
            "([CII)V",
            "(S)V",
            "(J)V",
            "(D)V",
            "(F)V",
            "(C)V",
            "(B)V",
            "(Z)V",
            "()V",
            "(Ljava/lang/String;II)V");

    private ChangeResult changer;
    private String className;
    private static final Logger logger = Logger.getLogger(ResponseWriterClassVisitor.class);
}
