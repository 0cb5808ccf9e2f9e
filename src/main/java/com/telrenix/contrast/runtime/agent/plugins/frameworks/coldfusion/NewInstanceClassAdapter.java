/*
 * For the template class loader, wraps every method named newInstance with exactly four
 * parameters, whatever their types, in advice that records the created template. All other methods
 * pass through unchanged to the next visitor.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.util.AsmTypes;

public class NewInstanceClassAdapter extends ClassVisitor {

    public NewInstanceClassAdapter(ClassVisitor next) {
        super(AsmTypes.asmApiVersion(), next);
    }

    @Override
    public MethodVisitor visitMethod(int access, String method, String desc,
            String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, method, desc, signature,
                exceptions);

        Type[] methodArgTypes = Type.getArgumentTypes(desc);
        if ("newInstance".equals(method)
                && methodArgTypes.length == 4) {
            mv = new NewInstanceMethodAdvice(mv, access, method, desc);
        }
        return mv;
    }


}
