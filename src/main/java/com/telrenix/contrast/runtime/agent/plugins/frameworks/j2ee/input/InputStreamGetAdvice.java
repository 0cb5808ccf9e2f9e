/*
 * Adds code at each normal return of a getInputStream() method that passes the stream about to be
 * returned to the controller's onGetInputCalled, leaving the return value in place; exits by throw
 * are left untouched.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.input;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEController;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEScopeAdvice;
import com.telrenix.contrast.runtime.util.AsmTypes;

public class InputStreamGetAdvice extends AdviceAdapter {

    protected InputStreamGetAdvice(MethodVisitor mv, int access, String name, String desc) {
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);
    }

    @Override
    protected void onMethodExit(int opcode) {
        if (opcode == ATHROW) {
            // ignore
        } else {
            // duplicate the returned input stream on top of the stack
            dup();
            // Stack trace: [stream] becomes [stream, stream] after dup; loading the controller and
            // swapping gives [stream, controller, stream], so the call consumes the top two and
            // the original stream remains to be returned.
            J2EEScopeAdvice.loadController(this);
            // swap for correct method parameter order
            swap();
            invokeVirtual(Type.getType(J2EEController.class), new Method("onGetInputCalled",
                    "(Ljava/lang/Object;)V"));
        }
        super.onMethodExit(opcode);
    }
}
