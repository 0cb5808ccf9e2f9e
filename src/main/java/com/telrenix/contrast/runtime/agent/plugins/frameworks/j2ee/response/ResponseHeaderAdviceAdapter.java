/*
 * Wraps a header-setting method so the controller sees each header while a header scope is open
 * for the method's duration. On entry it opens a protected region, enters the scope and passes
 * name and value to a process method chosen by the method's name. On a normal return it leaves the
 * scope. A catch-all handler appended after the body also leaves the scope and rethrows what it
 * caught. The controller methods' descriptors are taken by reflection from the controller class,
 * looked up by name.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.response;

import com.telrenix.contrast.org.objectweb.asm.Label;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEController;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEScopeAdvice;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

public class ResponseHeaderAdviceAdapter extends AdviceAdapter {
    protected ResponseHeaderAdviceAdapter(MethodVisitor mv, int access, String name, String desc) {
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);
        methodName = name;
    }

    @Override
    protected void onMethodEnter() {
        // The region starts before the enter call, so an exception from enter or process also
        // reaches the handler and leaves the scope.
        visitLabel(tryStart);

        // invoke controller.enterHttpResponseHeaderScope()
        Method enterScope = ReflectionUtil.findPublicMethod(J2EEController.class, ENTER_SCOPE_NAME);
        J2EEScopeAdvice.loadController(this);
        // One controller copy is consumed by the enter call; the other stays as the receiver of
        // the process call below.
        dup();
        visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(J2EEController.class), ENTER_SCOPE_NAME,
                Type.getMethodDescriptor(enterScope));

        // invoke controller.processResponseHeader(name, value)
        visitIntInsn(ALOAD, 1); // header name
        String processName;
        // For example, addIntHeader("X", 5) loads the int from local 2 and calls the int variant.
        // setDateHeader("Date", t) loads the long from local 2 and calls the date variant.
        // setHeader("A", "b") falls through to the String variant.
        if (methodName.equals("setIntHeader") ||
            methodName.equals("addIntHeader")) { // setIntHeader(String, int)
            processName = PROCESS_INT_HEADER_NAME;
            visitIntInsn(ILOAD, 2); // int header value
        }else if(methodName.equals("setDateHeader") ||
                 methodName.equals("addDateHeader")){ // setDateHeader(String, long)
            processName = PROCESS_DATE_HEADER_NAME;
            visitIntInsn(LLOAD, 2); // long header value
        } else { // other header (String#String) writing
            processName = PROCESS_HEADER_NAME;
            visitIntInsn(ALOAD, 2); // String header value
        }

        Method processHeader = ReflectionUtil.findPublicMethod(J2EEController.class, processName);
        visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(J2EEController.class), processName,
                Type.getMethodDescriptor(processHeader));

        super.onMethodEnter();
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Throw exits inside the body are already caught by the appended handler, which leaves the
        // scope; emitting the leave here too would run it twice on that path.
        if (opcode != ATHROW) {
            emitLeaveHeaderScope();
        }

        super.onMethodExit(opcode);
    }

    /**
     * Pushes the controller and calls the leave method; it is used both at normal returns and in
     * the handler.
     */
    void emitLeaveHeaderScope() {
        J2EEScopeAdvice.loadController(this);
        visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(J2EEController.class), LEAVE_SCOPE_NAME,
                Type.getMethodDescriptor(LEAVE_SCOPE_METHOD));
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // visitMaxs comes after all body code, so the region ends after the original instructions
        // and the handler sits past them. On handler entry the stack holds only the caught
        // throwable, and the leave call consumes just the controller it pushes, leaving the
        // throwable for ATHROW.
        visitLabel(tryEnd);
        visitLabel(handlerStart);
        emitLeaveHeaderScope();
        visitInsn(ATHROW); // re-throw the caught throwable
        // Throwable as the catch type routes every exception and error through the handler.
        visitTryCatchBlock(tryStart, tryEnd, handlerStart, THROWABLE_TYPE);
        super.visitMaxs(maxStack, maxLocals);
    }

    // labels for surrounding code in try-catch block to ensure
    // leaveHeader executes regardless
    private Label tryStart = new Label();
    private Label tryEnd = new Label();
    private Label handlerStart = new Label();
    private String methodName;

    private static final String THROWABLE_TYPE =
            Type.getInternalName(Throwable.class);

    private static final String ENTER_SCOPE_NAME =
            "enterHttpResponseHeaderScope";

    private static final String LEAVE_SCOPE_NAME =
            "leaveHttpResponseHeaderScope";

    /**
     * Resolved once when the class is loaded; it supplies the descriptor for every leave call.
     */
    private static final Method LEAVE_SCOPE_METHOD =
            ReflectionUtil.findPublicMethod(J2EEController.class, LEAVE_SCOPE_NAME);

    private static final String PROCESS_HEADER_NAME =
            "processResponseHeader";

    private static final String PROCESS_INT_HEADER_NAME =
            "processResponseIntHeader";

    private static final String PROCESS_DATE_HEADER_NAME =
            "processResponseDateHeader";
}
