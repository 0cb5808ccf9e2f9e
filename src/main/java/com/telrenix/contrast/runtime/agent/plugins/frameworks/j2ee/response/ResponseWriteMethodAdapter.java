/*
 * Instruments a write or print method so the call is also forwarded to the current response when
 * this instance is the response's output writer, all inside a writing scope. Entry code enters the
 * scope, then checks the response is non-null and isOutputWriter(this) holds. If so, it loads
 * every argument and invokes the same-named method with the same descriptor on the response. Both
 * the normal-exit hook and the uncaught-exception hook leave the scope, pairing with the enter.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.response;

import com.telrenix.contrast.org.objectweb.asm.Label;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.agent.instr.LastChanceAdapter;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEHttpResponse;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEScopeAdvice;
import com.telrenix.contrast.runtime.model.HttpResponse;

public class ResponseWriteMethodAdapter extends LastChanceAdapter {

    protected ResponseWriteMethodAdapter(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc);
        methodDescriptor = desc;
        methodName = name;
    }

    @Override
    public void onMethodEnterTryBlock() {
        emitEnterWritingScope();
        Label elseBranch = new Label();
        Label endLabel = new Label();

        J2EEScopeAdvice.pushCurrentResponse(this);
        // The null test consumes one copy; the other remains as the receiver.
        dup();
        ifNull(elseBranch); // -> contrastResponse

        dup(); // contrastResponse contrastResponse
        Type castTarget = Type.getType(J2EEHttpResponse.class);
        // isOutputWriter is invoked on J2EEHttpResponse, so the value is cast to that type first.
        visitTypeInsn(Opcodes.CHECKCAST, castTarget.getInternalName()); // cast
        // , -> contrastResponse contrastResponse
        loadThis(); // contrastResponse contrastResponse this
        // assert (contrastResponse.isOutputWriter(this))
        invokeVirtual(castTarget, new Method("isOutputWriter", "(Ljava/lang/Object;)Z"));
        // -> contrastResponse 0/1
        visitJumpInsn(Opcodes.IFEQ, elseBranch); // -> contrastResponse
        // args contrastResponse([arg1...argN])

        // load args
        Type[] argTypes = Type.getArgumentTypes(methodDescriptor);
        // loadArg counts declared parameters only and handles two-slot long and double values; for
        // example, ([CII)V loads a char array and two ints.
        for (int i = 0; i < argTypes.length; i++) {
            loadArg(i);
        }

        // The call is resolved on HttpResponse by the original name and descriptor, such as
        // print(Ljava/lang/String;)V.
        invokeVirtual(Type.getType(HttpResponse.class), new Method(methodName,
                methodDescriptor));

        goTo(endLabel);
        visitLabel(elseBranch);
        // pop the null
        pop();
        visitLabel(endLabel);
    }

    @Override
    public void onUncaughtException() {
        emitLeaveWritingScope();
    }

    @Override
    protected void onMethodExit(int opcode) {
        emitLeaveWritingScope();
    }

    /**
     * Calls enterWritingScope only on a non-null response; the null copy is popped so the stack
     * balances either way.
     */
    private void emitEnterWritingScope() {
        Label elseBranchLabel = new Label();
        Label endLabel = new Label();

        J2EEScopeAdvice.pushCurrentResponse(this);
        dup();
        ifNull(elseBranchLabel); // if the current object != null->
        invokeVirtual(Type.getType(HttpResponse.class), new Method(
                "enterWritingScope", "()V"));
        goTo(endLabel);
        visitLabel(elseBranchLabel); // else -> pop the current
        pop();

        visitLabel(endLabel);
    }

    /**
     * Mirrors the enter sequence with leaveWritingScope and is emitted from both exit hooks.
     */
    private void emitLeaveWritingScope() {
        Label elseBranchLabel = new Label();
        Label endLabel = new Label();

        J2EEScopeAdvice.pushCurrentResponse(this);
        dup();
        ifNull(elseBranchLabel); // if the current object != null->
        invokeVirtual(Type.getType(HttpResponse.class), new Method(
                "leaveWritingScope", "()V"));
        goTo(endLabel);
        visitLabel(elseBranchLabel); // else -> pop the current
        pop();

        visitLabel(endLabel);
    }

    private String methodDescriptor, methodName;
}
