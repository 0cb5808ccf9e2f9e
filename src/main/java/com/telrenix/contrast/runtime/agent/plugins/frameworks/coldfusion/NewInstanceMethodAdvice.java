/*
 * Advice for newInstance that, on each return of an object, hands the returned instance and the
 * method's second argument to ColdFusionController.processNewTemplate.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

public class NewInstanceMethodAdvice extends AdviceAdapter {

    private static final String                              TARGET_METHOD = "processNewTemplate";
    private static final Method PROCESS_NEW_TEMPLATE_METHOD = ReflectionUtil.findPublicMethod(ColdFusionController.class, TARGET_METHOD);

    protected NewInstanceMethodAdvice(MethodVisitor mv, int access, String name,
            String desc) {
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Only ARETURN exits are handled, since a throw carries no instance. dup keeps the
        // returned object on the stack for the real return, while the copy and argument 1 (the
        // second parameter, not counting this) are consumed by the void static call.
        if(opcode == Opcodes.ARETURN) {
            // pass a copy of the returned instance and the second argument
            dup();
            loadArg(1);
            visitMethodInsn(INVOKESTATIC,
                    Type.getInternalName(ColdFusionController.class),
                    TARGET_METHOD,
                    Type.getMethodDescriptor(PROCESS_NEW_TEMPLATE_METHOD));
        }
        super.onMethodExit(opcode);
    }


}
