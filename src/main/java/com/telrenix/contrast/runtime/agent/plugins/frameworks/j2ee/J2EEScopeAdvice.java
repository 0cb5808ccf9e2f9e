/*
 * Emits bytecode, through an AdviceAdapter, that calls into the agent from rewritten methods at
 * runtime. pushCurrentResponse and pushCurrentRequest each leave one value on the operand stack,
 * obtained through HttpManager.get(). emitEnterScope and emitLeaveScope fetch the controller from
 * J2EEController.get(), read its httpResponseScope field and call enterScope or leaveScope on that
 * BinaryScopeTracker. Those two leave the stack as it was.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee;

import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.util.BinaryScopeTracker;

public abstract class J2EEScopeAdvice implements Opcodes {

    /**
     * The controller's internal (slash) name serves as the owner in the GETFIELD emitted by
     * loadResponseScope.
     */
    private static final Type controllerType = Type.getType(J2EEController.class);
    private static final String controllerInternalName = controllerType.getInternalName();

    /**
     * Type of the scope tracker held in the controller's response scope field.
     */
    public static final Type scopeTrackerType = Type.getType(BinaryScopeTracker.class);
    private static final String scopeTrackerInternalName = scopeTrackerType.getInternalName();

    private static final String responseScopeField = "httpResponseScope";

    /**
     * Descriptors are built from the class names, e.g. "()L" +
     * "com/telrenix/contrast/runtime/HttpManager" + ";".
     */
    private static final String httpManagerDescriptor = "()L" + HttpManager.class.getName().replace('.', '/') + ";";
    private static final String controllerDescriptor = "()L" + J2EEController.class.getName().replace('.', '/') + ";";
    private static final String currentRequestDescriptor = "(Z)L" + HttpRequest.class.getName().replace('.', '/') + ";";
    private static final String currentResponseDescriptor = "()L" + HttpResponse.class.getName().replace('.', '/') + ";";

    private static final String enterScopeMethod = "enterScope";
    private static final String leaveScopeMethod = "leaveScope";

    /**
     * Emits HttpManager.get() followed by currentResponse(), leaving one HttpResponse reference on
     * the stack.
     */
    public static void pushCurrentResponse(AdviceAdapter mg) {
        mg.invokeStatic(Type.getType(HttpManager.class), new Method("get", httpManagerDescriptor));
        mg.invokeVirtual(Type.getType(HttpManager.class), new Method("currentResponse", currentResponseDescriptor));
    }

    /**
     * The create flag is pushed as a constant before the virtual call, so the emitted sequence is
     * get(), push 0 or 1, then currentRequest(Z). The two branches differ only in that constant.
     */
    public static void pushCurrentRequest(AdviceAdapter mg, boolean create) {
        mg.invokeStatic(Type.getType(HttpManager.class), new Method("get", httpManagerDescriptor));
        if (create) {
            mg.push(true);
            mg.invokeVirtual(Type.getType(HttpManager.class),
                    new Method("currentRequest", currentRequestDescriptor));
        } else {
            mg.push(false);
            mg.invokeVirtual(Type.getType(HttpManager.class),
                    new Method("currentRequest", currentRequestDescriptor));
        }
    }

    /**
     * Stack trace: the controller is pushed, GETFIELD replaces it with its scope tracker, and the
     * void call consumes the tracker, so the net effect on the stack is zero.
     */
    public static void emitEnterScope(AdviceAdapter mg) {
        loadController(mg);
        loadResponseScope(mg);
        mg.visitMethodInsn(INVOKEVIRTUAL,
                scopeTrackerInternalName,
                enterScopeMethod,
                "()V");
    }

    public static void emitLeaveScope(AdviceAdapter mg) {
        loadController(mg);
        loadResponseScope(mg);
        mg.visitMethodInsn(INVOKEVIRTUAL,
                scopeTrackerInternalName,
                leaveScopeMethod,
                "()V");
    }

    /**
     * Expects a controller on top of the stack and replaces it with the field's value. Emitting
     * this without loadController first would produce bytecode the verifier rejects.
     */
    private static void loadResponseScope(AdviceAdapter mg) {
        mg.visitFieldInsn(GETFIELD,
                controllerInternalName,
                responseScopeField,
                scopeTrackerType.getDescriptor());
    }

    public static void loadController(AdviceAdapter mg) {
        mg.invokeStatic(Type.getType(J2EEController.class), new Method("get", controllerDescriptor));
    }

}
