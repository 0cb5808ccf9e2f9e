package com.telrenix.contrast.runtime.agent.plugins.frameworks.play;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.agent.instr.LastChanceAdapter;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Method adapter to intercept Play controller entry and exit
 * 
 */
public class PlayControllerAdvice extends LastChanceAdapter {

    protected PlayControllerAdvice(String className, int classVersion, MethodVisitor mv, int methodAccess, String name,
            String desc) {
        super(mv, methodAccess, name, desc);
    }

    @Override
    public void onMethodEnterTryBlock() {
        // The sensor receives the Http$Context class literal, not the instrumented controller
        // class. PlayController.buildResponse calls its static current() to reach the response.
        Type contextType = Type.getType("Lplay/mvc/Http$Context;");
        push(contextType);
        invokeStatic(Type.getType(PlayController.class),
                com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(enterMethod));
    }
        
    @Override
    protected void onMethodExit(int returnType) {
        // AdviceAdapter calls onMethodExit before every return and every athrow. Thrown exits,
        // from the controller or its callees, are left to onUncaughtException, so the exit sensor
        // runs once on every path, which keeps the scope depth balanced.
        if (returnType != ATHROW) {
            emitControllerExit();
        }
        super.onMethodExit(returnType);
    }

    @Override
    public void onUncaughtException() {
        emitControllerExit();
    }

    void emitControllerExit() {
        invokeStatic(Type.getType(PlayController.class),
                com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(exitMethod));
    }

    private static final Method enterMethod = ReflectionUtil.findPublicMethod(
            PlayController.class, "onControllerEnter");
    
    private static final Method exitMethod = ReflectionUtil.findPublicMethod(
            PlayController.class, "onControllerExit");
}
