package com.telrenix.contrast.runtime.agent.plugins.frameworks.play;

import com.telrenix.contrast.org.objectweb.asm.Label;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Method adapter to intercept Play controller entry and exit
 * 
 */
public class PlayControllerAdvice extends AdviceAdapter {

    protected PlayControllerAdvice(String className, int classVersion, MethodVisitor mv, int methodAccess, String name,
            String desc) {
        super(AsmTypes.asmApiVersion(), mv, methodAccess, name, desc);
    }

    @Override
    protected void onMethodEnter() {
        // The sensor receives the Http$Context class literal, not the instrumented controller
        // class. PlayController.buildResponse calls its static current() to reach the response.
        Type contextType = Type.getType("Lplay/mvc/Http$Context;");
        push(contextType);
        invokeStatic(Type.getType(PlayController.class),
                com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(enterMethod));
        visitLabel(tryStart);
        super.onMethodEnter();
    }
        
    @Override
    protected void onMethodExit(int returnType) {
        // AdviceAdapter calls onMethodExit before every return and every athrow. Thrown exits,
        // from the controller or its callees, are left to the handler emitted in visitMaxs, so the
        // exit sensor runs once on every path, which keeps the scope depth balanced.
        if (returnType != ATHROW) {
            emitControllerExit();
        }
        super.onMethodExit(returnType);
    }

    void emitControllerExit() {
        invokeStatic(Type.getType(PlayController.class),
                com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(exitMethod));
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // The handler follows the whole body; the caught Throwable stays on the stack for the
        // rethrow.
        visitLabel(tryEnd);
        visitLabel(handlerStart);
        emitControllerExit();
        visitInsn(ATHROW);
        visitTryCatchBlock(tryStart, tryEnd, handlerStart, Type.getInternalName(Throwable.class));
        super.visitMaxs(maxStack, maxLocals);
    }

    private Label tryStart = new Label();
    private Label tryEnd = new Label();
    private Label handlerStart = new Label();

    private static final Method enterMethod = ReflectionUtil.findPublicMethod(
            PlayController.class, "onControllerEnter");
    
    private static final Method exitMethod = ReflectionUtil.findPublicMethod(
            PlayController.class, "onControllerExit");
}
