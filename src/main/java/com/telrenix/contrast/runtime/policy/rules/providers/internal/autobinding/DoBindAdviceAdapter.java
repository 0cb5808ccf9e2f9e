/*
 * Injects, at the start of the instrumented method, a static call to
 * SpringAutobindingController.traceDoBindCall that receives the method's receiver and its first
 * argument. The sensor is looked up by name through reflection, and the call's descriptor is built
 * from that Method object, so the injected call matches the sensor's real signature. Each
 * successful injection is recorded on the ChangeResult passed in by the class visitor.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.autobinding;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

public class DoBindAdviceAdapter extends AdviceAdapter implements Opcodes {

    public DoBindAdviceAdapter(MethodVisitor mv, int access, String name, String desc, ChangeResult changer) {
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);
        this.changer = changer;
    }

    @Override
    public void visitCode() {
        try {
            // add a call to the sensor with the invoker and binder arguments
            Method sensor = ReflectionUtil.findPublicMethod(SpringAutobindingController.class, sensorMethodName);
            if (sensor != null) {
                // Pushes the receiver and then argument 0, matching the sensor's (invoker, binder)
                // parameter order.
                super.loadThis();
                super.loadArg(0);
                super.invokeStatic(Type.getType(SpringAutobindingController.class), com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(sensor));

                String change = "Added doBind() callback sensor";
                changer.changed();
                changer.addChange(change);
                logger.debug(change);

            } else {
                logger.error("Couldn't find sensor method name 'traceDoBindCall'");
            }
        } catch (Throwable e) {
            logger.error("Couldn't add doBind() sensor for spring-unchecked-autobinding", e);
        }
        super.visitCode();
    }

    private ChangeResult changer;
    private static final String sensorMethodName = "traceDoBindCall";
    private static final Logger logger = Logger.getLogger(DoBindAdviceAdapter.class);
}
