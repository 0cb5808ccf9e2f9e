/*
 * Injects a call to PlayController.onRequestReceived at the start of the wrapped method, passing
 * the play.Play class and the method's first argument, which the sensor wraps as the request.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.play;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Method which is injected to handle a Play Global receiving a request
 * 
 */
public class RequestReceivedAdvice extends AdviceAdapter {

    protected RequestReceivedAdvice(String className, MethodVisitor mv, int access, String name, String desc) {
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);
    }

    @Override
    protected void onMethodEnter() {
        // play.Play is the class that PlayController calls the static application() on to find the
        // running Play application.
        Type requestType = Type.getType("Lplay/Play;");
        push(requestType);
        // loadArg(0) loads the first declared parameter, not this, and it must be an object
        // reference to match the sensor's Object parameter.
        loadArg(0);
        invokeStatic(Type.getType(PlayController.class),
                com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(receivedMethod));
        super.onMethodEnter();
    }

    private static final Method receivedMethod = ReflectionUtil.findPublicMethod(
            PlayController.class, "onRequestReceived");
}
