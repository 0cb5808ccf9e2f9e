/*
 * Injects, at the start of the wrapped method, a call to PlayController.onStatusSet with a status
 * code fixed when the method was instrumented. A method mapped to 404 therefore reports 404 on
 * every call, whatever its arguments.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.play;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Method advice to intercept methods which set a response status
 * 
 */
public class StatusMethodAdvice extends AdviceAdapter {

    /**
     * Comes from StatusMethodVisitor's name table and is pushed into the bytecode as a constant.
     */
    private int statusCode;

    protected StatusMethodAdvice(int statusCode, MethodVisitor mv, int access, String name, String desc) {
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);
        this.statusCode = statusCode;
    }

    @Override
    protected void onMethodEnter() {
        push(statusCode);
        invokeStatic(controllerType, com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(statusSetMethod));
    }
    
    private static Type controllerType = Type.getType(PlayController.class);
    private static Method statusSetMethod = ReflectionUtil.findPublicMethod(
            PlayController.class, "onStatusSet");
}
