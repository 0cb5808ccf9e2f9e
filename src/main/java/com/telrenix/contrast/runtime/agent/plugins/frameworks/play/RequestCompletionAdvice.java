/*
 * Injects a call to PlayController.onRequestCompletion at each exit of the wrapped method, just
 * before the return or the throw, so the sensor runs whether the method returns normally or
 * throws.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.play;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Method which is injected after Global completes each request
 * 
 */
public class RequestCompletionAdvice extends AdviceAdapter {

    protected RequestCompletionAdvice(String className, MethodVisitor mv, int access, String name, String desc) {
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);
    }

    @Override
    protected void onMethodExit(int returnType) {
        // AdviceAdapter calls this once for each return and athrow instruction, so a method with
        // three return statements gets three injected calls, of which one runs per invocation.
        invokeStatic(Type.getType(PlayController.class),
                com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(completionMethod));
        super.onMethodExit(returnType);
    }

    private static final Method completionMethod = ReflectionUtil.findPublicMethod(PlayController.class,
                    "onRequestCompletion");
}
