/*
 * Chooses response methods to instrument and wraps each with the matching adapter. Only methods
 * passing the utility's instrumentable-modifier check are considered. A no-argument getWriter or
 * getOutputStream gets the output hook. A two-argument header setter or adder gets the header
 * advice when its first parameter is String and its second is String, int or long, matching its
 * name. Each wrap marks the shared change result; all other methods pass through unchanged.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.response;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

public class ResponseHeaderClassVisitor extends ClassVisitor {

    public ResponseHeaderClassVisitor(ClassVisitor cv, InstrumentationContext context) {
        super(AsmTypes.asmApiVersion(), cv);
        changer = context.getChanger();
        className = context.getClassName();
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
                                     String signature, String[] exceptions) {
        MethodVisitor delegate = super.visitMethod(access, name, desc, signature,
                exceptions);

        if (AsmTypes.isInstrumentableModifier(access)) {
            // The parameters are parsed from the descriptor; for example, (Ljava/lang/String;I)V
            // gives String then int.
            Type[] argTypes = Type.getArgumentTypes(desc);

            // Only the name and the absence of parameters are checked, not the return type.
            if ("getWriter".equals(name) &&
                argTypes.length == 0) {

                changer.changed();
                changer.addChange("Added getWriter() hook");
                delegate = new OutputStreamHookAdapter(delegate, access, name, desc);
            } else if ("getOutputStream".equals(name) &&
                       argTypes.length == 0) {
                changer.changed();
                changer.addChange("Added getOutputStream() hook");
                delegate = new OutputStreamHookAdapter(delegate, access, name, desc);
            } else if (argTypes.length==2 && // 2 arguments
                       argTypes[0].getClassName().equals("java.lang.String")) { // first argument is a string
                // Possible header setter methods
                if (name.equals("setHeader") ||
                    name.equals("addHeader")) {
                    // A name match with the wrong second type, such as setHeader(String, Object),
                    // leaves the method unwrapped and records no change.
                    if (argTypes[1].getClassName().equals("java.lang.String")) {
                        logger.debug("Adding header writing to "+className+"."+name+"()");
                        changer.changed();
                        changer.addChange("Marked as response header setting call");
                        delegate = new ResponseHeaderAdviceAdapter(delegate, access, name, desc);
                    }
                } else if (name.equals("setIntHeader") ||
                           name.equals("addIntHeader")) {
                    if (argTypes[1].getClassName().equals("int")) {
                        logger.debug("Adding int header writing to "+className+"."+name+"()");
                        changer.changed();
                        changer.addChange("Marked as response header (int) setting call");
                        delegate = new ResponseHeaderAdviceAdapter(delegate, access, name, desc);
                    }
                } else if (name.equals("setDateHeader") ||
                           name.equals("addDateHeader")) {
                    if (argTypes[1].getClassName().equals("long")) {
                        logger.debug("Adding long writing to "+className+"."+name+"()");
                        changer.changed();
                        changer.addChange("Marked as response header (long) setting call");
                        delegate = new ResponseHeaderAdviceAdapter(delegate, access, name, desc);
                    }
                }
            }
        }

        return delegate;
    }

    /**
     * Copied from the context at construction and shared with any other visitors that report to
     * it.
     */
    private ChangeResult changer;
    private String className;
    private static final Logger logger = Logger.getLogger(ResponseHeaderClassVisitor.class);
}
