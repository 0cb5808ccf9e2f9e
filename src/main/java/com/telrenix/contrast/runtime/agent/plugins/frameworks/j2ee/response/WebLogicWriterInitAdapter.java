/*
 * Adds constructor exit advice that passes the new instance to the controller's onGetOutputCalled,
 * the same call the getter hook makes with a returned stream. The code runs at each exit the base
 * adapter reports, with no check of the opcode.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.response;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEController;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEScopeAdvice;
import com.telrenix.contrast.runtime.util.AsmTypes;

public class WebLogicWriterInitAdapter extends AdviceAdapter {

    protected WebLogicWriterInitAdapter(MethodVisitor mv, int access, String name, String desc){
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);
    }

    @Override
    protected void onMethodExit(int opcode) {

        loadThis();
        J2EEScopeAdvice.loadController(this);
        // After the swap the controller is the receiver and the instance is the Object argument,
        // leaving the stack as it was before this advice.
        swap();
        invokeVirtual(Type.getType(J2EEController.class), new Method("onGetOutputCalled", "(Ljava/lang/Object;)V"));
    }
}
