package com.telrenix.contrast.runtime.agent.plugins.security.instrumentation;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.Label;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.plugins.security.MethodInstrumenter;
import com.telrenix.contrast.runtime.agent.plugins.security.WrappedContrastMethod;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.policy.PolicyNode;
import com.telrenix.contrast.runtime.policy.Propagator;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.BinaryScopeTracker;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.ReflectionUtil;
import com.telrenix.contrast.runtime.util.SslConfigChecker;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Propagatorweaver weaves propagation traces.  There are 6 different propagation
 * trace methods which can be applied (P2O, P2A, P2R, A2R, O2P, O2R).
 *
 * PropagatorWeaver also handles "tracked" based instrumentation.  When a class
 * is tracked, it is marked with a boolean "$$CONTRAST_TRACKED$$" field.  For
 * bootstrapped classes this field is read directly as a shortcut instead of
 * doing a dynamic tracking check.
 */
public class PropagatorWeaver implements Opcodes {

    private static final int arrayType = 10; // taken from ASM defines for array type.

    public static Set<PolicyNode> matchPropagators(List<ContrastMethod> cmList) {
        Set<PolicyNode> propagators = null;

        for (Propagator node : Contrast.getPolicy().getWildcardPropagators()) {
            for (ContrastMethod cm : cmList) {
                // Ancestor wrappers match only inheritable propagators. The set keeps one entry
                // per propagator however many ancestors match.
                if ((node.isInheritable() || !(cm instanceof WrappedContrastMethod)) &&
                        node.match(cm, false)) {

                    if (propagators == null) {
                        propagators = new HashSet<PolicyNode>();
                    }

                    propagators.add(node);
                }
            }
        }

        // The same empty set is shared by every caller with no match; callers may only read it.
        return propagators != null ? propagators : noPropagators;
    }

    /**
     * Weaves, at a method exit, a call to the matching EventController trace
     * method for every matched propagator, guarded by tracking checks on
     * "this" (O2*) or on the tainted parameters (P2*).  Scoped propagators
     * also leave their propagation scope here.
     *
     * @param im the method being instrumented
     * @param opcode the exit opcode
     * @param ownerVersion class file version of the declaring class
     * @param matches the nodes matched for this method
     */
    public static void weavePropagators(MethodInstrumenter im, int opcode, int ownerVersion, Set<PolicyNode> matches) {
        String className = im.getClassName();
        String desc = im.getDesc();
        Type[] argTypes = im.getArgTypes();
        String methodName = im.getMethodName();
        boolean isStatic = Modifier.isStatic(im.getFlags());
        // Constructors are named "<init>" and return void; boxReturnValue is told which case
        // applies.
        boolean isConstructor = PropagatorWeaver.constructorName.equals(methodName);

        for (PolicyNode match : matches) {
            if (!(match instanceof Propagator)) {
                continue;
            }

            Propagator prop = (Propagator) match;
            String propType = prop.getType().toString();

            // doneLabel skips the trace. checkTypeLabel is reached when a bootstrap shortcut finds
            // a tracked value, and invokeLabel when the dynamic parameter check does.
            // fallthroughLabel follows the trace call.
            Label doneLabel = new Label();
            Label checkTypeLabel = new Label();
            Label invokeLabel = new Label();

            Label fallthroughLabel = new Label();
            // For a bootstrapped declaring class, "this" is checked by reading its
            // $$CONTRAST_TRACKED$$ field instead of a dynamic call. argsTraced does the same for
            // parameters when every tainted parameter type is bootstrapped. Both are false when
            // enabled is false.
            boolean optimizing = enabled && StringUtil.contains(ObjectShare.BOOTSTRAPPED_CLASSES, className);
            boolean argsTraced = enabled && allArgsBootstrapped(prop, argTypes);

            if (propType.startsWith("O2") && optimizing && !isStatic) {
                // check this for bootstrap class
                logger.debug("Weaving O2* bootstrap shortcut into " + im.toString());
                im.loadThis();
                im.getField(Type.getType("L" + className + ";"), "$$CONTRAST_TRACKED$$", Type.BOOLEAN_TYPE);
                im.visitJumpInsn(IFEQ, doneLabel);
            } else if (propType.startsWith("P2") && argsTraced) {
                int j;
                int[] taintedArgs = prop.getTaintedParameters();

                // bootstrapped arguments
                for (j=0; j<taintedArgs.length; ++j) {
                    // Tainted indices count from the first declared parameter, not the receiver,
                    // as loadArg does. An index past the last parameter throws here at weave time.
                    Type t = argTypes[taintedArgs[j]];

                    if (!AsmTypes.isPrimitiveValueType(t)) {
                        // skip primitive arguments
                        logger.debug("Weaving P[" + taintedArgs[j] + "]2* bootstrap shortcut into " + im.toString());
                        Label notNullLabel = new Label();
                        im.loadArg(taintedArgs[j]);
                        // A null argument jumps past its field read, which would otherwise throw,
                        // and the next argument is tried.
                        im.ifNull(notNullLabel);

                        im.loadArg(taintedArgs[j]);
                        // The field is read through the declared parameter type, which is why this
                        // path requires every tainted type to be bootstrapped.
                        im.getField(t, "$$CONTRAST_TRACKED$$", Type.BOOLEAN_TYPE);
                        im.visitJumpInsn(IFNE, checkTypeLabel);

                        im.visitLabel(notNullLabel);
                    }
                }
                // Reached when no tainted argument was tracked.
                im.goTo(doneLabel);
            }
            im.visitLabel(checkTypeLabel); // check type


            // emit the tracking guard, jumping to done when it fails
            AsmTypes.emitTrackingGuard(im, doneLabel);

            // if the propagator is scope aware,
            // skip the tracking if we're nested deeper than the first scope
            if (prop.isScoped()) {
                // get() returns Object, so the depth is cast and unboxed. weaveScopeEnter entered
                // the scope at method entry, so 1 means this call alone, and 2 or more skips the
                // trace.
                im.visitFieldInsn(GETSTATIC, eventControllerName, PropagatorWeaver.propagationScopeFieldName, scopeTrackerType.getDescriptor());
                im.visitMethodInsn(INVOKEVIRTUAL, scopeTrackerName, "get", "()Ljava/lang/Object;");
                im.checkCast(Type.getType(Integer.class));
                im.visitMethodInsn(INVOKEVIRTUAL, integerName, "intValue", "()I");
                im.visitInsn(ICONST_1);
                im.visitJumpInsn(IF_ICMPGT, doneLabel);
            }

            // The dynamic check is used only when the field shortcut above was not.
            if (propType.startsWith("O2") && optimizing == false) {
                // do dynamic check for "this"
                im.loadThis();
                AsmTypes.invokeIsTracked(im);
                im.visitJumpInsn(IFEQ, doneLabel);
            } else if (propType.startsWith("P2") && argsTraced == false) {
                int j;
                int[] taintedArgs = prop.getTaintedParameters();
                // do dynamic check for tainted parameters
                for (j=0; j<taintedArgs.length; ++j) {
                    Type t = argTypes[taintedArgs[j]];
                    if (!AsmTypes.isPrimitiveValueType(t)) {
                        // skip primitive arguments
                        im.loadArg(taintedArgs[j]);
                        // if loaded argument is "tracked", jump right to invoke of MethodPropagationManager
                        AsmTypes.invokeIsTracked(im);
                        im.visitJumpInsn(IFNE, invokeLabel); // jump past the guard
                    }
                }
                // Reached when no tainted argument is tracked. A P2 propagator with no tainted
                // parameters always lands here and never traces.
                im.goTo(doneLabel);
            }
            im.visitLabel(invokeLabel); // directly pass control to tracking manager

            //choose trace event
            String traceMethodName = TRACE_METHODS + propType;
            // E.g. type P2R gives "traceP2R". The cached Method is used when present; otherwise it
            // is looked up by that name. Its descriptor drives the call, so the pushes below must
            // follow its parameters: name, descriptor, flags, target, class, arguments, argument
            // types, return value, return type, propagator index, then the tainted array for P*
            // and A*.
            Method traceMethod = methodLookup.get(propType);
            if (traceMethod == null) {
                traceMethod = ReflectionUtil.findPublicMethod(EventController.class, traceMethodName);
            }

            // box the return value
            int r = AsmTypes.boxReturnValue(im, opcode, im.getDesc(), isConstructor);

            // push method name
            im.visitLdcInsn(methodName);

            // push desc
            im.visitLdcInsn(desc);

            // push flags
            im.visitLdcInsn(im.getFlags());

            // push target
            if (isStatic) {
                // Static methods have no receiver, so null is passed as the target.
                im.visitInsn(Opcodes.ACONST_NULL);
            }
            else {
                im.visitIntInsn(ALOAD, 0); // put this on stack
            }

            // push class name
            AsmTypes.pushClassLiteral(im, className, ownerVersion);

            // push args array
            AsmTypes.pushBoxedArgsArray(im, isStatic, argTypes);

            // construct argTypes array
            AsmTypes.pushClassArray(im, ownerVersion, isStatic, argTypes);

            // push return
            im.loadLocal(r);

            // push "localized" return type
            AsmTypes.pushBoxedReturnType(im, ownerVersion, desc);

            // push propagator index
            im.visitLdcInsn(Contrast.getPolicy().getPropagatorIndex(prop.getId()));

            // Only P* and A* trace methods take the tainted index array; O2* calls end at the
            // propagator index.
            if (prop.getType().toString().startsWith("P") || prop.getType().toString().startsWith("A")) {
                // build integer array out of tainted sources.
                int j;
                int[] taintedArgs = prop.getTaintedParameters();
                // BIPUSH takes -128..127, so at most 127 tainted parameters fit.
                im.visitIntInsn(BIPUSH, taintedArgs.length);     // push size of array
                im.visitIntInsn(NEWARRAY, arrayType);  // 10 is the type. 10 == T_INT
                for (j=0; j<taintedArgs.length; ++j) {
                    // IASTORE consumes array, position and value, so each round duplicates the
                    // array reference to keep it for the next round and the call. Example: tainted
                    // {0, 2} fills a new int[2] with {0, 2}.
                    int indx = taintedArgs[j];

                    im.visitInsn(DUP); // dup the array ref
                    // push index
                    im.visitIntInsn(BIPUSH, j); // const (location in the array)
                    im.visitLdcInsn(indx); // the index into the args array
                    // save to array
                    im.visitInsn(IASTORE);
                }
            }

            // call propagation method
            im.visitMethodInsn(INVOKESTATIC, Type.getInternalName(EventController.class),
                    traceMethodName, Type.getMethodDescriptor(traceMethod));

            // doneLabel and fallthroughLabel mark the same spot, so both the skipped and the
            // traced path reach the scope leave below. This keeps each enterScope paired with one
            // leaveScope.
            im.goTo(fallthroughLabel); // jump to done
            im.visitLabel(doneLabel); // done with propagator ... fall through
            im.visitLabel(fallthroughLabel);
            if (prop.isScoped()) {
                // leave the propagation scope
                im.visitFieldInsn(GETSTATIC, eventControllerName, propagationScopeFieldName, scopeTrackerType.getDescriptor());
                im.visitMethodInsn(INVOKEVIRTUAL, scopeTrackerName, "leaveScope", "()V");
            }
        }
    }


    /**
     * Returns false for an empty tainted set, which sends such propagators to the dynamic path.
     * Names are in internal form, e.g. "java/lang/String", the same form as the className checked
     * for optimizing.
     */
    private static boolean allArgsBootstrapped(Propagator prop, Type[] argTypes) {
        Set<String> taintedArgTypes = taintedArgTypeNames(prop, argTypes);
        if (taintedArgTypes.size() == 0) {
            return false;
        } else {
            boolean boot = true;
            for (String arg : taintedArgTypes) {
                boot = boot && StringUtil.contains(ObjectShare.BOOTSTRAPPED_CLASSES, arg);
            }
            return boot;
        }
    }

    /**
     * A set, so repeated indices, or several parameters of one type, count once.
     */
    private static Set<String> taintedArgTypeNames(Propagator prop, Type[] argTypes) {
        Set<String> tainted = new HashSet<String>();
        int[] taintedIndices = prop.getTaintedParameters();
        for (int i = 0; i < taintedIndices.length; i++) {
            tainted.add(argTypes[taintedIndices[i]].getInternalName());
        }
        return tainted;
    }


    /**
     * Weaves the propagation scope entry for every scoped propagator.
     *
     * @param manager the method being instrumented
     * @param propagators the nodes matched for this method
     */
    public static void weaveScopeEnter(MethodInstrumenter manager, Set<PolicyNode> propagators) {
        // One enterScope per scoped propagator at entry. weavePropagators emits the matching
        // leaveScope at every exit, the throw handler included.
        for (PolicyNode node : propagators) {
            if (node instanceof Propagator && ((Propagator) node).isScoped()) {
                manager.visitFieldInsn(GETSTATIC, eventControllerName, "propagationScope", scopeTrackerType.getDescriptor());
                manager.visitMethodInsn(INVOKEVIRTUAL, scopeTrackerName, "enterScope", "()V");
                // Only a log level of 0 or below emits this trace message.
                if (Contrast.currentConfig().getLogLevel() <= 0) {
                    logger.trace("Adding enter scope to "+node);
                }
            }
        }
    }

    private final static Type eventControllerType = Type.getType(EventController.class);
    private final static Type scopeTrackerType = Type.getType(BinaryScopeTracker.class);
    private final static Type integerType = Type.getType(Integer.class);
    private final static String eventControllerName = eventControllerType.getInternalName();
    private final static String integerName = integerType.getInternalName();
    private final static String scopeTrackerName = scopeTrackerType.getInternalName();
    private final static String propagationScopeFieldName = "propagationScope";
    private final static String constructorName = "<init>";
    private final static Set<PolicyNode> noPropagators = new HashSet<PolicyNode>();
    private final static String TRACE_METHODS = "trace";
    private final static Logger logger = Logger.getLogger(PropagatorWeaver.class);
    private final static Map<String, Method> methodLookup = new HashMap<String, Method>();
    static {
        // logger is declared above this block because static initializers run in textual order. If
        // a lookup fails, the remaining entries stay missing and weavePropagators looks them up by
        // name instead.
        try {
            methodLookup.put("P2O", ReflectionUtil.findPublicMethod(EventController.class, "traceP2O"));
            methodLookup.put("P2A", ReflectionUtil.findPublicMethod(EventController.class, "traceP2A"));
            methodLookup.put("P2R", ReflectionUtil.findPublicMethod(EventController.class, "traceP2R"));
            methodLookup.put("A2R", ReflectionUtil.findPublicMethod(EventController.class, "traceA2R"));
            methodLookup.put("O2P", ReflectionUtil.findPublicMethod(EventController.class, "traceO2P"));
            methodLookup.put("O2R", ReflectionUtil.findPublicMethod(EventController.class, "traceO2R"));
        } catch (Exception e) {
            logger.error("Problem looking up propagation methods. Halfway instrumentation in place.", e);
        }
    };
    /**
     * Read only while weaving, after class initialization has finished. When false, only dynamic
     * tracking checks are emitted.
     */
    private final static boolean enabled = SslConfigChecker.isTrackedSupported();
}
