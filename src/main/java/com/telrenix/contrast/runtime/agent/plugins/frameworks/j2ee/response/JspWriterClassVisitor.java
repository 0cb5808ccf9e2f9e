/*
 * Wraps response-writing methods and constructors of a visited class with extra bytecode. Each
 * method is first obtained from the downstream visitor. A method whose name is write or print and
 * whose descriptor is one of the listed void forms is wrapped in ResponseWriteMethodAdapter.
 * Otherwise, any constructor is wrapped in WebLogicWriterInitAdapter. Each wrap marks the shared
 * change result and records and logs a message, so the class is reported as modified.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.response;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.util.Arrays;
import java.util.List;

public class JspWriterClassVisitor extends ClassVisitor {

    public JspWriterClassVisitor(ClassVisitor cv, InstrumentationContext context) {
        super(AsmTypes.asmApiVersion(), cv);
        instrumentationContext = context;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
                                     String signature, String[] exceptions) {
        // The downstream visitor is obtained first so that any adapter wraps it and its output
        // still flows on; returning it unchanged leaves the method as it was.
        MethodVisitor delegate = super.visitMethod(access, name, desc, signature,
                exceptions);

        // Both lists must match. For example, print(Object) has descriptor (Ljava/lang/Object;)V,
        // which is not listed, so it stays unwrapped.
        if (WRITE_METHOD_NAMES.contains(name) &&
            WRITE_DESCRIPTORS.contains(desc)) {
            String msg = "Adding output writing method to "+instrumentationContext.getClassName()+"."+name+desc;
            instrumentationContext.getChanger().changed();
            instrumentationContext.getChanger().addChange(msg);
            logger.debug(msg);
            delegate = new ResponseWriteMethodAdapter(delegate, access, name, desc);
        }
        else if("<init>".equals(name)){ // workaround for WebLogic response streaming
           String msg = "Adding JspWriterImpl-workaround for WebLogic response streaming to "+instrumentationContext.getClassName();
           instrumentationContext.getChanger().changed();
           instrumentationContext.getChanger().addChange(msg);
           logger.debug(msg);
           delegate = new WebLogicWriterInitAdapter(delegate, access, name, desc);
        }

        return delegate;
    }

    /**
     * Method names suspected of performing a write to the response.
     */
    private static final List<String> WRITE_METHOD_NAMES =
            Arrays.asList("write", "print");

    /**
     * Method descriptors of write method signatures.
     */
    private static final List<String> WRITE_DESCRIPTORS =
            Arrays.asList("(I)V",
                    "([C)V",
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
                    "(Ljava/lang/String;)V",
                    "(Ljava/lang/String;II)V",
                    "([BLjava/lang/String;)V");

    /**
     * Gives the class name used in messages and the change result shared with the other visitors
     * of the same class.
     */
    private InstrumentationContext instrumentationContext;

    private static final Logger logger = Logger.getLogger(JspWriterClassVisitor.class);
}
