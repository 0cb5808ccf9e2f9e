/*
 * Picks the policy rules and events whose scope patterns match a method, then emits bytecode
 * through a MethodInstrumenter that reports method entry and exit to EventController.
 * matchingScopeNodes builds the node set, and weaveScopeBegin (at method entry) and weaveScopeEnd
 * (at an exit point) both iterate a set of that kind. Rule nodes become traceBeginScope and
 * traceEndScope calls. Trigger events enter EventController.triggerScope at entry, get a guarded
 * traceTrigger call at exit, and then leave the scope. Other events get only a guarded traceEvent
 * call at exit. The reflected EventController methods supply each call descriptor, so the values
 * pushed must follow their parameter order.
 */
package com.telrenix.contrast.runtime.agent.plugins.security.instrumentation;

import com.telrenix.contrast.org.apache.commons.lang.math.NumberUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.Label;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.plugins.security.MethodInstrumenter;
import com.telrenix.contrast.runtime.agent.plugins.security.WrappedContrastMethod;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.NamedScopeTracker;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.policy.ContrastPolicy;
import com.telrenix.contrast.runtime.policy.MethodPattern;
import com.telrenix.contrast.runtime.policy.PolicyNode;
import com.telrenix.contrast.runtime.policy.rules.Event;
import com.telrenix.contrast.runtime.policy.rules.Parameter;
import com.telrenix.contrast.runtime.policy.rules.ParameterList;
import com.telrenix.contrast.runtime.policy.rules.Rule;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.ReflectionUtil;
import com.telrenix.contrast.runtime.util.SslConfigChecker;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds bytecode instructions to a method node based on the relevant scope {@link PolicyNode}s that have matching
 * method patterns. 
 * Rule scopes are traced when the method is entered and left; trigger events enter the
 * trigger scope when the method is entered and leave it when the method exits:
 * 
 *      EventController.triggerScope.enterScope(ruleId);
 *      
 *      ...
 *      
 *      // after trigger call and/or before return
 *      EventController.triggerScope.leaveScope(ruleId);

 * @see TagWeaver
 */
public class ScopeWeaver implements Opcodes {
	
    /**
     * Returns the scope policy nodes whose patterns match any of the given methods.
     * @param methods the meta-information about the method
     * @return the matching nodes, or an empty set
     */
    public static Set<PolicyNode> matchingScopeNodes(List<ContrastMethod> methods) {
    	// The set is allocated only on the first match, so a method with no scope nodes allocates
    	// nothing and gets the shared empty set.
    	Set<PolicyNode> scopeNodes = null; 
    	ContrastPolicy p = Contrast.getPolicy();
    	// A rule matched by several of the given methods is still added once, because the set
    	// drops duplicates.
    	for (Rule rule: p.getWildcardRuleScopes()) {
    		for (ContrastMethod m: methods) {
    			if (rule.matchScope(m)) {
    				if (scopeNodes == null)
    					scopeNodes = new HashSet<PolicyNode>();
    				scopeNodes.add(rule);
    			}
    		}
    	}
    	
    	
    	for (Event event: p.getWildcardRuleEvents()) {
    		MethodPattern scopePattern = event.getMethod();
    		for (ContrastMethod m: methods) {
    			// shouldn't scope pattern inheritance be an error?
    			if (event.isInheritable() || !(m instanceof WrappedContrastMethod)) {
    				if (scopePattern.matchesMethod(m, false)) {
    					if (scopeNodes == null)
    						scopeNodes = new HashSet<PolicyNode>();
    					scopeNodes.add(event);
    				}
    			}
    		}
    	}
    	// The same emptyNodes instance is returned on every miss, so callers must only read the
    	// result; adding to it would change the result of every later miss.
    	return scopeNodes == null ? emptyNodes : scopeNodes;
    }
    
    /**
     * Emits entry code for each node: a traceBeginScope call for each Rule and an enterScope on
     * the trigger tracker for each Trigger event. Other event types emit nothing here. The set's
     * iteration order decides the order of the emitted calls.
     */
    public static void weaveScopeBegin(MethodInstrumenter im, int ownerVersion, Set<PolicyNode> scopeNodes) {
    	
        final String owner = im.getClassName();
        final String desc = im.getDesc();
        final Type[] argt = im.getArgTypes();
        final String methodName = im.getMethodName();
        final boolean isStatic = Modifier.isStatic(im.getFlags());
        
        for (PolicyNode node: scopeNodes) {
            if (node instanceof Rule) {
            	Rule rule = (Rule) node;
            	// trace scope begin
            	im.visitLdcInsn(methodName);								// method name
            	im.visitLdcInsn(desc);										// method signature
            	// The access flags are pushed as an int constant.
            	im.visitLdcInsn(im.getFlags());							// method flags
            	
	            // Static methods have no receiver, so null fills the slot for this.
	            if (isStatic) {
	            	im.visitInsn(ACONST_NULL);								// push null
	            }
	            else { // instance method
	            	im.visitIntInsn(ALOAD, 0);								// push "this"
	            }
	            AsmTypes.pushClassLiteral(im, owner, ownerVersion);
	            AsmTypes.pushBoxedArgsArray(im, isStatic, argt);
	            AsmTypes.pushClassArray(im, ownerVersion, isStatic, argt);
				// No return value exists at entry, so null fills the slot that weaveScopeEnd fills
				// with the boxed return value.
				im.visitInsn(ACONST_NULL);									// target
	            AsmTypes.pushBoxedReturnType(im, ownerVersion, desc);
	            im.visitLdcInsn(rule.getId());								// event name
            	im.visitMethodInsn(INVOKESTATIC, 
            			Type.getInternalName(EventController.class), "traceBeginScope", 
            			Type.getMethodDescriptor(traceBeginScopeMethod));
                // The debug message is only built when the configured log level is 1 or lower.
                if (Contrast.currentConfig().getLogLevel() <= 1) {
                	log.debug("Adding scope end for " + rule);
                }
            } else if (node instanceof Event) {
            	Event event = (Event) node;
            	// Only Trigger events have an entry action; every other event type is handled in
            	// weaveScopeEnd.
            	if (!event.getType().equals(Event.Type.Trigger)) {
            		continue;
            	}
            	// enter trigger scope
                im.visitFieldInsn(GETSTATIC, scopeTrackerOwnerName, triggerScopeName, scopeTrackerType.getDescriptor());
                im.visitLdcInsn(event.getRule().getId());
                im.visitMethodInsn(INVOKEVIRTUAL, scopeTrackerTypeName, "enterScope", "(Ljava/lang/String;)V");
            }
        }
	}

	/**
	 * Emits exit code for one exit point; opcode is that exit's return or throw opcode and is
	 * passed on to boxReturnValue. It is called per exit so that every exit gets its trace and its
	 * trigger leaveScope.
	 */
	public static void weaveScopeEnd(MethodInstrumenter im, int opcode, int ownerVersion, Set<PolicyNode> scopeNodes) {
        final String owner = im.getClassName();
        final String desc = im.getDesc();
        Type[] argt = im.getArgTypes();
        final String methodName = im.getMethodName();
        final boolean isStatic = Modifier.isStatic(im.getFlags());
        // Constructors are recognised by the name <init> so that boxReturnValue can treat them
        // differently.
        final boolean isInit = constructorName.equals(methodName);
		
		for (PolicyNode node: scopeNodes) {
			
            if (node instanceof Rule) {
            	Rule rule = (Rule) node;
            	// trace scope end
            	
            	int returnHolder = AsmTypes.boxReturnValue(im, opcode, im.getDesc(), isInit);

            	// Uses the same argument layout as at entry, except that the local filled by
            	// boxReturnValue supplies the return value.
            	im.visitLdcInsn(methodName);								// method name
            	im.visitLdcInsn(desc);										// method signature
            	im.visitLdcInsn(im.getFlags());							// method flags
            	
	            if (isStatic) {
	            	im.visitInsn(ACONST_NULL);								// push null
	            }
	            else { // instance method
	            	im.visitIntInsn(ALOAD, 0);								// push "this"
	            }
	            AsmTypes.pushClassLiteral(im, owner, ownerVersion);
	            AsmTypes.pushBoxedArgsArray(im, isStatic, argt);
	            AsmTypes.pushClassArray(im, ownerVersion, isStatic, argt);
	            im.loadLocal(returnHolder);									// the return value
	            AsmTypes.pushBoxedReturnType(im, ownerVersion, desc);
	            im.visitLdcInsn(rule.getId());								// event name
            	im.visitMethodInsn(INVOKESTATIC, 
            			Type.getInternalName(EventController.class), "traceEndScope", 
            			Type.getMethodDescriptor(traceEndScopeMethod));
                if (Contrast.currentConfig().getLogLevel() <= 1) {
                	log.debug("Adding scope end for " + rule);
                }
            } else if (node instanceof Event) {
            	Event event = (Event) node;
            	Event.Type type = event.getType();
            	boolean isTrigger = type.equals(Event.Type.Trigger);
            	
                // Every guard below jumps to safe to skip the trace call. Safe is placed before
                // the trigger leaveScope, so a skipped trace still leaves the scope entered at
                // method entry.
                Label safe = new Label();
            	// For a non-inheritable event on an instance method, the runtime class name of
            	// this is compared with the class named in the event's pattern. On a mismatch,
            	// equals pushes 0 and IFEQ jumps to safe. Static methods skip this check.
            	if (!event.isInheritable() && !isStatic) {
                	// only trace when the runtime class is the event's declaring class
            		im.loadThis();
            		im.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(Object.class), "getClass", "()Ljava/lang/Class;");
                    im.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(Class.class), "getName", "()Ljava/lang/String;");
                    im.push(event.getMethod().getClassName());
                    im.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(String.class), "equals", "(Ljava/lang/Object;)Z");
                    im.visitJumpInsn(IFEQ, safe);
            	}
                // The tracking guard gets the same safe label, so it can also branch past the
                // trace.
                AsmTypes.emitTrackingGuard(im, safe);
                
                final String ruleId = event.getRule().getId();
            	
                // add bypass logic
                if (event.objectRequiresTracking() && !isStatic) {
                	im.loadThis();
                    // With the shortcut enabled and the owner listed among the bootstrapped
                    // classes, the boolean field $$CONTRAST_TRACKED$$ is read directly from this
                    // instead of calling isTracked.
                    if (bootstrapShortcutEnabled && StringUtil.contains(ObjectShare.BOOTSTRAPPED_CLASSES, owner)) {
                    	log.debug("Weaving objectTracking bootstrap shortcut into " + im.toString() + " for rule " + ruleId);
                        im.getField(Type.getType("L" + owner + ";"), "$$CONTRAST_TRACKED$$", Type.BOOLEAN_TYPE);
                    }
                    else {
                    	AsmTypes.invokeIsTracked(im);
                    }
                	im.visitJumpInsn(IFEQ, safe);
                }
                
                // check all parameters
            	ParameterList parameterList = event.getParameterList();
            	// In Or mode, a flag collects the results: any passing parameter sets it, and it
            	// is tested once after the loop. In every other mode, each tracked parameter that
            	// fails jumps to safe immediately.
            	boolean mustContainsAll = ParameterList.Mode.Or.equals(parameterList.getMode());
            	
            	// The flag lives in a fresh local and is reset to false for each event.
            	int pass = im.newLocal(Type.BOOLEAN_TYPE);
                im.push(false);
                im.storeLocal(pass);
            	
            	Parameter[] parameters = parameterList.getParameters();
            	// The bound comes from the event pattern's parameter types. A null array leaves it
            	// at 0, so no index can qualify.
            	int actualParameterCnt = 0;
            	String[] eventParameterTypes = event.getMethod().getParameterTypes();
                if (eventParameterTypes != null) {
                	actualParameterCnt = eventParameterTypes.length;
                }
                // parameter indexes are 1-based and bounded by the event method's parameter count
            	for (Parameter parameter: parameters) {
            		// Indexes are 1-based strings; a non-numeric index parses to -1 and is
            		// ignored. Example: index "2" on a pattern with three parameters gives
            		// paramIdx 1, so loadArg(1) loads the second argument.
            		int endIdx = NumberUtils.toInt(parameter.getIndex(), -1);
                    if (parameter.requiresTracking() && endIdx > 0 && endIdx <= actualParameterCnt) {
                    	int paramIdx = endIdx-1; // convert to 0 based index
                    	im.loadArg(paramIdx);
                    	// The argument's declared type decides whether the field shortcut applies.
                    	String className = argt[paramIdx].getInternalName();
                        if (bootstrapShortcutEnabled && StringUtil.contains(ObjectShare.BOOTSTRAPPED_CLASSES, className)) {
                        	log.debug("Weaving trigger-parameter bootstrap shortcut into " + im.toString() + " for event " + ruleId);
                            Label yes = new Label();
                            Label no = new Label();
                        	// A null argument yields false instead of reading the field from null.
                        	// A non-null argument is reloaded and its flag read. Both paths leave
                        	// one boolean on the stack at the no label.
                        	im.ifNonNull(yes);
                            im.push(false);
                            im.goTo(no);
                            
                            im.visitLabel(yes);
                        	im.loadArg(paramIdx);
                            im.getField(Type.getType("L" + className + ";"), "$$CONTRAST_TRACKED$$", Type.BOOLEAN_TYPE);
                            
                            im.visitLabel(no);
                        }
                        else {
                        	AsmTypes.invokeIsTracked(im);
                        }
                    	// In Or mode, a tracked argument sets the flag and an untracked one falls
                    	// through without skipping.
                    	if (mustContainsAll) {
                            Label contains = new Label();
                    		im.visitJumpInsn(IFEQ,contains);
                            im.push(true);
                            im.storeLocal(pass);
                            im.visitLabel(contains);
                        }
                    	else {
                    		// Outside Or mode, an untracked argument skips the trace at once.
                    		im.visitJumpInsn(IFEQ, safe);
                    	}
                    }
            		else if(!parameter.requiresTracking()) {
            			// accept all 
                    	im.push(true);
                    	// A parameter that needs no tracking counts as passing, so in Or mode it
                    	// alone satisfies the later check.
                    	im.storeLocal(pass);
            		}
            	}
                // The flag is only enforced in Or mode, with a non-empty parameter list and a rule
                // that has no provider; in any other case it is never read.
                if (event.getRule().getProvider() == null &&
                    mustContainsAll && parameterList.getParameters().length > 0) {
                	im.loadLocal(pass);
                	im.visitJumpInsn(IFEQ, safe);
				}
            	
                // trace event
            	String traceName = null; 
            	Method method = null;
            	// Triggers call traceTrigger and take an extra index argument; all other events
            	// call traceEvent.
            	if (isTrigger) {
            		traceName = "traceTrigger";
            		method = traceTriggerMethod;
            	}
            	else {
            		traceName = "traceEvent";
            		method = traceEventMethod;
            	}
            	
            	// The returned local index holds the boxed return value that is passed to the
            	// trace call below.
            	int returnHolder = AsmTypes.boxReturnValue(im, opcode, im.getDesc(), isInit);

            	im.visitLdcInsn(methodName);								// method name
            	im.visitLdcInsn(desc);										// method signature
            	im.visitLdcInsn(im.getFlags());							// method flags
            	
	            if (isStatic) {
	            	im.visitInsn(ACONST_NULL);								// push null
	            }
	            else { // instance method
	            	im.visitIntInsn(ALOAD, 0);								// push "this"
	            }
	            AsmTypes.pushClassLiteral(im, owner, ownerVersion);
	            AsmTypes.pushBoxedArgsArray(im, isStatic, argt);
	            AsmTypes.pushClassArray(im, ownerVersion, isStatic, argt);
	            im.loadLocal(returnHolder);									// the return value
	            AsmTypes.pushBoxedReturnType(im, ownerVersion, desc);
	            im.visitLdcInsn(ruleId);									// event name
	            if (isTrigger) {
		            // BIPUSH carries a signed byte, so a trigger index is only encoded as given
		            // within -128 to 127.
		            im.visitIntInsn(BIPUSH, event.getIndex()); // trigger index
	            }
                
				im.visitMethodInsn(INVOKESTATIC,
            			Type.getInternalName(EventController.class), traceName, 
            			Type.getMethodDescriptor(method));
            	// add branch label
            	im.visitLabel(safe);
            	
            	// exit trigger scope
            	if (isTrigger) {
	                // This runs whether or not the trace was skipped, closing the trigger scope
	                // entered by weaveScopeBegin.
	                im.visitFieldInsn(GETSTATIC, scopeTrackerOwnerName, triggerScopeName, scopeTrackerType.getDescriptor());
	                im.visitLdcInsn(ruleId);
	                im.visitMethodInsn(INVOKEVIRTUAL, scopeTrackerTypeName, "leaveScope", "(Ljava/lang/String;)V");
            	}
            	
            }
        }
		
	}

    /**
     * These names and this descriptor build the GETSTATIC of EventController.triggerScope and the
     * enterScope and leaveScope calls on it.
     */
    private static final Type eventControllerType = Type.getType(EventController.class);
    private static final Type scopeTrackerType = Type.getType(NamedScopeTracker.class);
    private static final String scopeTrackerOwnerName = eventControllerType.getInternalName();
    private static final String scopeTrackerTypeName = scopeTrackerType.getInternalName();
	private static final String triggerScopeName = "triggerScope";
    private static final String constructorName = "<init>";
    /**
     * The shared empty result returned by matchingScopeNodes on a miss.
     */
    private static final Set<PolicyNode> emptyNodes = new HashSet<PolicyNode>();
    private static final Logger log = Logger.getLogger(ScopeWeaver.class); 

    /*********************************************************************/
    // method calls that will be added
    /*********************************************************************/

    private static final Method traceTriggerMethod = 
    		ReflectionUtil.findPublicMethod(EventController.class, "traceTrigger");

    /**
     * These methods are looked up by name on EventController when this class initializes. They are
     * used only to build the descriptors of the emitted calls.
     */
    private static final Method traceEventMethod = 
    		ReflectionUtil.findPublicMethod(EventController.class, "traceEvent");

    private static final Method traceBeginScopeMethod = 
    		ReflectionUtil.findPublicMethod(EventController.class, "traceBeginScope");

    private static final Method traceEndScopeMethod = 
    		ReflectionUtil.findPublicMethod(EventController.class, "traceEndScope");

	/***********************************************************/
    // bootstrap class shortcut
	/***********************************************************/ 

	// whether tracked flags of bootstrapped classes may be read directly
	private static final boolean bootstrapShortcutEnabled = SslConfigChecker.isTrackedSupported();

}
