package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.http;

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
 * Brackets a method body with enterHttpScope/leaveHttpScope on the J2EEController, leaving the
 * scope on every normal return and on any Throwable. Locals 1 and 2 are read as request and
 * response, so only instance methods with those as their first two parameters fit.
 */
public class HttpScopeAdvice extends AdviceAdapter {

    private Label scopeStart = new Label(); // start of try block
    private Label scopeEnd = new Label(); // end of try block
    private Label scopeHandler = new Label(); // exception handler that leaves the scope and rethrows

    private static final String throwableType = Type.getInternalName(Throwable.class);

    private static final String enterScopeName = "enterHttpScope";
    private static final String leaveScopeName = "leaveHttpScope";
    private static final String processRequestName = "processHttpRequest";
    private static final Method enterScopeMethod = ReflectionUtil.findPublicMethod(J2EEController.class,
            enterScopeName);
    private static final Method leaveScopeMethod = ReflectionUtil.findPublicMethod(J2EEController.class,
            leaveScopeName);

    /**
     * Wraps a servlet service() or filter doFilter() method in an HTTP scope.
     */
    protected HttpScopeAdvice(String name, MethodVisitor mv, int access, String methodName, String methodDesc) {
        super(AsmTypes.asmApiVersion(), mv, access, methodName, methodDesc);
    }

    @Override
    protected void onMethodEnter() {
        // The try range starts before the injected enter code, so an exception from enterHttpScope
        // or processHttpRequest still reaches the handler.
        visitLabel(scopeStart);
        // push controller to stack
        J2EEScopeAdvice.loadController(this);

        // enter new HTTP scope
        dup();

        // The dup left a second controller copy under this call, and that copy is the receiver for
        // processHttpRequest below.
        visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(J2EEController.class), enterScopeName,
                Type.getMethodDescriptor(enterScopeMethod));

        // process the HTTP request object
        visitIntInsn(Opcodes.ALOAD, 1); // aload(1) = first argument (the servlet request)
        visitIntInsn(Opcodes.ALOAD, 2); // aload(2) = second argument (the servlet response)
        Method processRequestMethod = ReflectionUtil.findPublicMethod(J2EEController.class, processRequestName);
        visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(J2EEController.class), processRequestName,
                Type.getMethodDescriptor(processRequestMethod));

        super.onMethodEnter();
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Throws are skipped because the handler added in visitMaxs already leaves the scope for
        // them. Emitting the leave here too would leave twice.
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
        // visitMaxs follows the whole method body, so the handler sits after every original
        // instruction. The caught Throwable stays beneath the leave call and is what ATHROW
        // rethrows.
        visitLabel(scopeHandler);
        // inject exit scope
        emitLeaveScope();

        // re-throw exception
        visitInsn(ATHROW);

        // visit try-catch blocks for everything in between the start and end
        visitTryCatchBlock(scopeStart, scopeEnd, scopeHandler, throwableType);
        // The Throwable entry is registered after the method's own exception entries, so existing
        // catch blocks in the range still match first.
        super.visitMaxs(maxStack, maxLocals);
    }
}
