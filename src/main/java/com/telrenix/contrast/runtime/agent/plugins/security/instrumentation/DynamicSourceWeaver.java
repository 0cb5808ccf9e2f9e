package com.telrenix.contrast.runtime.agent.plugins.security.instrumentation;

import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.plugins.security.MethodInstrumenter;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.policy.PolicyNode;
import com.telrenix.contrast.runtime.policy.sources.DynamicSource;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DynamicSourceWeaver implements Opcodes {


    public static Set<PolicyNode> matchDynamicSources(List<ContrastMethod> cmList) {
        Set<PolicyNode> sources = null;

        for (DynamicSource node : Contrast.getPolicy().getDynamicSources()) {
            for (ContrastMethod cm : cmList) {
                // There is no inheritable check here, so a dynamic source matched on any ancestor
                // wrapper applies to this method.
                if (node.match(cm)) {
                    /*
                     * We are going to cache if there was a change for the current
                     * method. This cached result is going to be used later
                     * when the method gets instrumented.
                     */
                    if (sources == null) {
                        sources = new HashSet<PolicyNode>();
                    }
                    sources.add(node);
                }
            }
        }

        // The same empty set is shared by every caller with no match; callers may only read it.
        return sources != null ? sources : noDynamicSources;
    }



    /**
     * Weaves a call to EventController.traceDynamicSource for each matched
     * dynamic source.  Only setters are instrumented.
     *
     * @param manager the method being instrumented
     */
    public static void weaveDynamicSources(MethodInstrumenter manager, int ownerVersion, Set<PolicyNode> nodes) {
        String className = manager.getClassName();
        String desc = manager.getDesc();
        Type[] argTypes = manager.getArgTypes();
        String methodName = manager.getMethodName();
        boolean isStatic = Modifier.isStatic(manager.getFlags());

        // only instrument setters
        if (!methodName.startsWith("set")) {
            // This is only a prefix test: "setName" qualifies, and so does "settle". Other names
            // return before any instruction is emitted.
            return;
        }

        for (PolicyNode match : nodes) {
            if (!(match instanceof DynamicSource)) {
                continue;
            }

            // The pushes below must follow the parameter order of traceDynamicSource, because the
            // call descriptor is taken from the reflected method. The order is name, target,
            // class, arguments, argument types, return type, source id.
            DynamicSource source = (DynamicSource) match;

            // push method name
            manager.visitLdcInsn(methodName);

            // push target
            if (isStatic) {
                // Static methods have no receiver, so null is passed as the target.
                manager.visitInsn(Opcodes.ACONST_NULL);
            } else {
                manager.visitIntInsn(ALOAD, 0);
            }

            // push class name
            AsmTypes.pushClassLiteral(manager, className, ownerVersion);

            // push args array
            AsmTypes.pushBoxedArgsArray(manager, isStatic, argTypes);

            // push arg types
            AsmTypes.pushClassArray(manager, ownerVersion, isStatic, argTypes);

            // push return type
            AsmTypes.pushBoxedReturnType(manager, ownerVersion, desc);

            // push the source id
            manager.visitLdcInsn(source.getId());

            // call trace dynamic source
            manager.visitMethodInsn(INVOKESTATIC, Type.getInternalName(EventController.class),
                    "traceDynamicSource", Type.getMethodDescriptor(traceDynamicSourceMethod));
        }
    }


    private final static Set<PolicyNode> noDynamicSources = new HashSet<PolicyNode>();

    /**
     * Looked up once by name when the class loads.
     */
    private final static Method traceDynamicSourceMethod = ReflectionUtil.findPublicMethod(EventController.class, "traceDynamicSource");

}
