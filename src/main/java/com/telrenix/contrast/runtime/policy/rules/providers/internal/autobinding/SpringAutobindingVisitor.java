/*
 * Class visitor that wraps the doBind methods of the visited class in DoBindAdviceAdapter. Each
 * adapter gets the ChangeResult taken from the instrumentation context, so the injected changes
 * are recorded there.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.autobinding;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

public class SpringAutobindingVisitor extends ClassVisitor {

    private ChangeResult changer;

    public SpringAutobindingVisitor(ClassVisitor cv, InstrumentationContext ic) {
        super(AsmTypes.asmApiVersion(), cv);
        this.changer = ic.getChanger();
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {

        MethodVisitor mv = super.visitMethod(access, name, desc, sig, exceptions);
        // Only two-parameter doBind overloads are wrapped, and the adapter passes argument 0 to
        // the sensor as the binder. Every other method keeps the visitor returned by super.
        if (name.equals("doBind") && Type.getArgumentTypes(desc).length == 2) {
            mv = new DoBindAdviceAdapter(mv, access, name, desc, changer);
        }
        return mv;
    }
}
