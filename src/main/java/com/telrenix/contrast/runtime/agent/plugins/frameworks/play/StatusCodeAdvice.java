/*
 * Injects, at the start of the wrapped method, a call that passes the method's first argument to
 * PlayController.onStatusSet, so a call such as status(418) records 418 on the current response.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.play;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Notifies the agent when a status code is set directly
 * 
 */
public class StatusCodeAdvice extends AdviceAdapter {

    protected StatusCodeAdvice(MethodVisitor mv, int access, String name, String desc) {
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);
    }

    @Override
    protected void onMethodEnter() {
        // StatusMethodVisitor applies this advice only when the first parameter is an int, which
        // matches the int parameter of the sensor.
        loadArg(0);
        invokeStatic(controllerType, com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(statusSetMethod));
    }

    private static Type controllerType = Type.getType(PlayController.class);
    private static Method statusSetMethod = ReflectionUtil.findPublicMethod(
            PlayController.class, "onStatusSet");
}
