/*
 * Finds the policy's wildcard deadzone patterns that match a method or its ancestor wrappers. It
 * then weaves EventController calls that switch tracking off on entry and back on at exit.
 * MethodInstrumenter calls matchDeadzones first, weaveTurnOn at entry, and weaveTurnOff at each
 * exit, including its throw handler.
 */
package com.telrenix.contrast.runtime.agent.plugins.security.instrumentation;

import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.plugins.security.MethodInstrumenter;
import com.telrenix.contrast.runtime.agent.plugins.security.WrappedContrastMethod;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.policy.MethodPatternCopy;
import com.telrenix.contrast.runtime.policy.PolicyNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeadzoneWeaver {

    public static Set<PolicyNode> matchDeadzones(List<ContrastMethod> cmList) {
        Set<PolicyNode> deadzones = null;

        for (MethodPatternCopy node : Contrast.getPolicy().getWildcardDeadzones()) {
            for (ContrastMethod cm : cmList) {
                // A pattern applies to an ancestor wrapper only if it is inheritable, while the
                // method itself is always tested.
                if ((node.isInheritable() || !(cm instanceof WrappedContrastMethod)) &&
                        node.match(cm, false)) {

                    // The set is created lazily, so a method matching nothing allocates nothing.
                    if (deadzones == null) {
                        deadzones = new HashSet<PolicyNode>();
                    }
                    deadzones.add(node);
                }
            }
        }

        // With no match, the shared empty set is returned, which callers must only read.
        return deadzones != null ? deadzones : noDeadzones;
    }

    public static void weaveTurnOn(MethodInstrumenter mi, Set<PolicyNode> nodes) {
        for (PolicyNode node : nodes) {
            if (node instanceof MethodPatternCopy) {
                // Entering a deadzone emits one turnOffContrast per matched pattern, so two
                // matches give two calls.
                mi.invokeStatic(eventControllerType, turnOffMethod);
            }
        }
    }

    public static void weaveTurnOff(MethodInstrumenter mi, Set<PolicyNode> nodes) {
        for (PolicyNode node : nodes) {
            if (node instanceof MethodPatternCopy) {
                // Exit mirrors entry with one turnOnContrast per pattern.
                mi.invokeStatic(eventControllerType, turnOnMethod);
            }
        }
    }

    private final static Type eventControllerType = Type.getType(EventController.class);
    private static final Method turnOnMethod = new Method("turnOnContrast", "()V");
    private static final Method turnOffMethod = new Method("turnOffContrast", "()V");
    private final static Set<PolicyNode> noDeadzones = new HashSet<PolicyNode>();

}
