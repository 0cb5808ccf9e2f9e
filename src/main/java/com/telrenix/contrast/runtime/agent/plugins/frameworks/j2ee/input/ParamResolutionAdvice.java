package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.input;

import com.telrenix.contrast.org.objectweb.asm.Label;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEController;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEScopeAdvice;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Uses the same try/handler layout as HttpScopeAdvice: enterParameterResolutionScope on entry, and
 * leaveParameterResolutionScope on every normal return or Throwable.
 */
public class ParamResolutionAdvice extends AdviceAdapter {

    private Label scopeStart = new Label(); // start of try block
    private Label scopeEnd = new Label(); // end of try block
    private Label scopeHandler = new Label(); // exception handler that leaves the scope and rethrows

    private static final String throwableType = Type.getInternalName(Throwable.class);

    private static final String enterScopeName = "enterParameterResolutionScope";
    private static final String leaveScopeName = "leaveParameterResolutionScope";
    private static final String processResolvedName = "processParametersResolved";

    private static final Method enterScopeMethod = ReflectionUtil.findPublicMethod(J2EEController.class,
            enterScopeName);
    private static final Method leaveScopeMethod = ReflectionUtil.findPublicMethod(J2EEController.class,
            leaveScopeName);
    private static final Method processResolvedMethod = ReflectionUtil.findPublicMethod(J2EEController.class,
            processResolvedName);

    protected ParamResolutionAdvice(MethodVisitor mv, int access, String name, String desc) {
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);

    }

    @Override
    protected void onMethodEnter() {
        // Starting the range here means a failure in the injected enter or process calls also runs
        // the leave handler.
        visitLabel(scopeStart);
        // push controller to stack
        J2EEScopeAdvice.loadController(this);

        // enter new parameter resolution scope
        dup();
        visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(J2EEController.class), enterScopeName,
                Type.getMethodDescriptor(enterScopeMethod));

        // process the parameters
        visitIntInsn(Opcodes.ALOAD, 0);
        // The receiver is the controller copy left by dup. The argument is local 0, the object
        // whose getter is running, so only instance methods fit.
        visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(J2EEController.class), processResolvedName,
                Type.getMethodDescriptor(processResolvedMethod));

        super.onMethodEnter();
    }

    @Override
    protected void onMethodExit(int opcode) {
        // The handler emitted in visitMaxs covers throws; leaving here as well would leave the
        // scope twice.
        if (opcode != ATHROW) {
            emitLeaveScope();
        }
        super.onMethodExit(opcode);
    }

    void emitLeaveScope() {
        J2EEScopeAdvice.loadController(this);
        visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(J2EEController.class), leaveScopeName,
                Type.getMethodDescriptor(leaveScopeMethod));
    }

    //
    // We will wrap the ENTIRE method in a try/finally. The exception handler will leave
    // the scope and rethrow the exception.
    //
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // this gets us into the "finally" part - exception handler
        visitLabel(scopeEnd);
        // visitMaxs follows the method body, so the handler lands after every original
        // instruction. The caught Throwable stays below the leave call and is rethrown.
        visitLabel(scopeHandler);
        // inject exit scope
        emitLeaveScope();

        // re-throw exception
        visitInsn(ATHROW);

        // visit try-catch blocks for everything in between the start and end
        visitTryCatchBlock(scopeStart, scopeEnd, scopeHandler, throwableType);
        // The Throwable entry is registered after the method's own entries, so existing catch
        // blocks still match first.
        super.visitMaxs(maxStack, maxLocals);
    }
}
