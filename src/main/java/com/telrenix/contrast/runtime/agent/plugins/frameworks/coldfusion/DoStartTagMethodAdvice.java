/*
 * Advice that, at each exit of doStartTag, pushes this.name and this.fContext from the
 * ApplicationTag instance and calls ColdFusionController.startScope with them.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

public class DoStartTagMethodAdvice extends AdviceAdapter {

    private static final String TARGET_METHOD = "startScope";

    protected DoStartTagMethodAdvice(MethodVisitor mv, int access, String name,
            String desc) {
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);
    }

    @Override
    protected void onMethodExit(int opcode) {

        // push this.name (the app name) on the stack
        loadThis();
        getField(Type.getType("Lcoldfusion/tagext/lang/ApplicationTag;"), "name", Type.getType(String.class));

        // push this.fContext on the stack
        loadThis();
        getField(Type.getType("Lcoldfusion/tagext/lang/ApplicationTag;"), "fContext", Type.getType("Lcoldfusion/filter/FusionContext;"));

        // The descriptor is built from the actual startScope signature, so it follows its
        // parameter types; the push order above must still match it, String first.
        Method startScope = ReflectionUtil.findPublicMethod(ColdFusionController.class, TARGET_METHOD);
        visitMethodInsn(Opcodes.INVOKESTATIC,
                Type.getInternalName(ColdFusionController.class),
                TARGET_METHOD,
                Type.getMethodDescriptor(startScope));
    }

}
