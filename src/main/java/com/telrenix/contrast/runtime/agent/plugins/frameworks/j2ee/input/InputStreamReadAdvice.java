/*
 * Wraps a read() method in a reading scope: the scope is entered at the start of the try block set
 * up by LastChanceAdapter and left either on normal return or in onUncaughtException. Before
 * leaving on return, each of the three known read shapes reports its count and arguments to the
 * static onInputStreamRead overload matching its descriptor.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.input;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.agent.instr.LastChanceAdapter;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEController;

public class InputStreamReadAdvice extends LastChanceAdapter {

    /**
     * Kept so onMethodExit can pick the report overload; a descriptor other than the three known
     * ones gets only the scope exit.
     */
    private String descriptor;

    protected InputStreamReadAdvice(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc);
        descriptor = desc;
    }

    @Override
    public void onMethodEnterTryBlock() {
        invokeStatic(controllerType, new Method("enterReadingScope", "()V"));
    }

    @Override
    public void onUncaughtException() {
        emitLeaveReadingScope();
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Nothing is emitted for a throw here; leaving the scope on that path is handled by
        // onUncaughtException.
        if (opcode == ATHROW) {
            return;
        }
        if ("()I".equals(descriptor)) {
            dup(); // return value (count)
            loadThis();
            invokeStatic(Type.getType(J2EEController.class), new Method("onInputStreamRead",
                    "(ILjava/lang/Object;)V"));
        }

        else if ("([B)I".equals(descriptor)) {
            dup(); // return value (count)
            loadThis(); // this
            loadArg(0); // the byte array
            invokeStatic(Type.getType(J2EEController.class), new Method("onInputStreamRead",
                    "(ILjava/lang/Object;[B)V"));
        }

        else if ("([BII)I".equals(descriptor)) {
            // Example for read(buf, 4, 10) returning 7: [7] becomes [7, 7, this, buf, 4, 10]; the
            // call consumes five values and 7 stays as the return value. An end-of-stream count of
            // -1 is passed on as is.
            dup(); // return value (count)
            loadThis();
            loadArg(0); // the byte array
            loadArg(1); // offset
            loadArg(2); // length
            invokeStatic(Type.getType(J2EEController.class), new Method("onInputStreamRead",
                    "(ILjava/lang/Object;[BII)V"));
        }

        // Emitted after the report, so onInputStreamRead runs while still inside the reading
        // scope.
        emitLeaveReadingScope();
    }

    private void emitLeaveReadingScope() {
        invokeStatic(controllerType, new Method("leaveReadingScope", "()V"));
    }

    private static final Type controllerType = Type.getType(J2EEController.class);
}
