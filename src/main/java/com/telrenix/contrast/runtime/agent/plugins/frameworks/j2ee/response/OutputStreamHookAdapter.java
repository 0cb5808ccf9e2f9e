/*
 * Adds exit advice to a method that returns a writer or stream, handing the returned object to the
 * controller without changing what the method returns. Exits by throw get no advice.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.response;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEController;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEScopeAdvice;
import com.telrenix.contrast.runtime.util.AsmTypes;

public class OutputStreamHookAdapter extends AdviceAdapter {

    protected OutputStreamHookAdapter(MethodVisitor mv, int access, String name,
                                      String desc) {
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);
    }

    @Override
    protected void onMethodExit(int opcode) {
        if (opcode != ATHROW) {
            // The duplicate is consumed by the call below, and the original stays on the stack for
            // the return instruction.
            dup(); // dup the returned ServletOutputStream
            J2EEScopeAdvice.loadController(this);
            swap(); // controller, servlet output stream
            // After the swap the controller is the receiver and the returned object is the single
            // Object argument.
            invokeVirtual(Type.getType(J2EEController.class), new Method("onGetOutputCalled", "(Ljava/lang/Object;)V"));
        }

        super.onMethodExit(opcode);
    }
}
