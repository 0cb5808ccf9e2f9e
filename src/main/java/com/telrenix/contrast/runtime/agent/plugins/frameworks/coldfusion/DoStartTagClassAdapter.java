/*
 * Passes every method through to the next visitor. Only doStartTag methods with no parameters,
 * whatever their return type, are wrapped in advice that reports the app scope on exit; other
 * overloads and methods are left untouched.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.util.AsmTypes;

public class DoStartTagClassAdapter extends ClassVisitor {

    public DoStartTagClassAdapter(ClassVisitor next) {
        super(AsmTypes.asmApiVersion(), next);
    }

    @Override
    public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, method, desc, signature, exceptions);

        Type[] methodArgTypes = Type.getArgumentTypes(desc);
        if ("doStartTag".equals(method)
                && methodArgTypes.length == 0) {
            mv = new DoStartTagMethodAdvice(mv, access, method, desc);
        }
        return mv;
    }


}
