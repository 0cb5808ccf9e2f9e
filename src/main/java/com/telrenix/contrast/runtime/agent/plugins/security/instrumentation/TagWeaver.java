/*
 * Picks the tag method patterns that match a method and emits bytecode through a
 * MethodInstrumenter that reports scope entry, scope exit and tagging to EventController.
 * matchingTagNodes builds the node set. weaveMethodScopeEnter emits an enterMethodScope call for
 * each named node at entry. weaveMethodScopeLeave, woven per exit opcode, emits leaveMethodScope
 * for each named node and a traceTagging call for each MethodPattern node. For a non-deep pattern
 * the tagging call comes after tracking checks on the receiver, return value or arguments named in
 * the pattern's targets.
 */
package com.telrenix.contrast.runtime.agent.plugins.security.instrumentation;

import com.telrenix.contrast.org.objectweb.asm.Label;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.plugins.security.MethodInstrumenter;
import com.telrenix.contrast.runtime.agent.plugins.security.WrappedContrastMethod;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.policy.ContrastPolicy;
import com.telrenix.contrast.runtime.policy.MethodPattern;
import com.telrenix.contrast.runtime.policy.NamedPolicyNode;
import com.telrenix.contrast.runtime.policy.PolicyNode;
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
 * Add bytecode instructions to a method node based on the relevant tag {@link PolicyNode}s that have matching
 * method patterns. 
 * The result will look like:
 * 
 * 	public static void main(String[] args) {
 *      EventController.enterMethodScope(..., scopeName, scopeTag);
 *      
 *      ...
 *      
 *      // at return opcode(s)
 *      EventController.leaveMethodScope(scopeName);
 *      EventController.traceTagging(..., tags, targets, deep);
 *
 * @see ScopeWeaver
 */
public class TagWeaver implements Opcodes {
	
    /**
     * Adds each wildcard tag pattern that matches any of the given methods; a non-inheritable
     * pattern skips WrappedContrastMethod entries. A pattern matched more than once is added once.
     * On no match the shared emptyNodes set is returned, so the result must not be modified.
     */
    public static Set<PolicyNode> matchingTagNodes(List<ContrastMethod> methods) {
    	Set<PolicyNode> tagNodes = null; 
    	ContrastPolicy p = Contrast.getPolicy();
    	for (MethodPattern scopePattern: p.getWildcardTagMethods()) {
    		for (ContrastMethod m: methods) {
    			if (scopePattern.isInheritable() || !(m instanceof WrappedContrastMethod)) {
    				if (scopePattern.matchesMethod(m, false)) {
    					if (tagNodes == null)
    						tagNodes = new HashSet<PolicyNode>();
    					tagNodes.add(scopePattern);
    				}
    			}
    		}
    	}
    	return tagNodes == null ? emptyNodes : tagNodes;
    }
    
    
    /**
     * Weaves a call to EventController.enterMethodScope for each named tag node.
     */
    public static void weaveMethodScopeEnter(MethodInstrumenter im, int ownerVersion, Set<PolicyNode> tagNodes) {
        final String owner = im.getClassName();
        final String desc = im.getDesc();
        final Type[] argt = im.getArgTypes();
        final String methodName = im.getMethodName();
        final boolean isStatic = Modifier.isStatic(im.getFlags());
        
        // Only NamedPolicyNode entries get an entry call; the other nodes act only at exit.
        for (PolicyNode tagNode: tagNodes) {
            if (tagNode instanceof NamedPolicyNode) {
            	NamedPolicyNode namedNode = (NamedPolicyNode) tagNode;
            	String scopeName = namedNode.getName();
            	
            	// The push order must match the parameters of enterMethodScope, whose reflected
            	// descriptor is used. Unlike the exit calls there is no return-value slot.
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
	            AsmTypes.pushBoxedArgsArray(im, isStatic, argt);			// arg values
	            AsmTypes.pushClassArray(im, ownerVersion, isStatic, argt);	// arg types
	            AsmTypes.pushBoxedReturnType(im, ownerVersion, desc);
	            im.visitLdcInsn(scopeName);									// scope name
	            // The node's value is passed as the scope tag.
	            im.visitLdcInsn(namedNode.getValue());						// scope tag
            	im.visitMethodInsn(INVOKESTATIC, 
            			Type.getInternalName(EventController.class), "enterMethodScope", 
            			Type.getMethodDescriptor(enterMethodScopeMethod));
            }
        }
	}

	/**
	 * Weaves exit code. Every named node leaves its method scope. MethodPattern nodes get a
	 * traceTagging call, except when opcode equals ATHROW, in which case no tagging call is woven
	 * for them.
	 */
	public static void weaveMethodScopeLeave(MethodInstrumenter im, int opcode, int ownerVersion, Set<PolicyNode> tagNodes) {
        final String owner = im.getClassName();
        final String desc = im.getDesc();
        Type[] argt = im.getArgTypes();
        final Type returnType = Type.getReturnType(desc);
        final String methodName = im.getMethodName();
        final boolean isStatic = Modifier.isStatic(im.getFlags());
        final boolean isInit = constructorName.equals(methodName);
		
		// Iteration follows the set's order, so calls for different nodes are woven in no fixed
		// order.
		for (PolicyNode node: tagNodes) {
			
            if (node instanceof NamedPolicyNode) {
            	NamedPolicyNode namedNode = (NamedPolicyNode) node;
            	String scopeName = namedNode.getName();
            	// Only the scope name is needed to leave the scope entered at method entry.
            	im.visitLdcInsn(scopeName);									// scope name
            	im.visitMethodInsn(INVOKESTATIC, 
        			Type.getInternalName(EventController.class), "leaveMethodScope", 
        			Type.getMethodDescriptor(leaveMethodScopeMethod));
            	
            } else if (node instanceof MethodPattern) {
            	Label safe = new Label();
            	
            	MethodPattern pattern = (MethodPattern) node;
            	// Throw exits get no tagging call.
            	if (opcode == Opcodes.ATHROW) {
            		continue;
            	}
            	
            	// add bypass logic
            	if (!pattern.isDeep()) {
            	// Non-deep patterns run target checks and then test this boolean local before the
            	// trace; deep patterns skip the checks and go straight to the trace.
            	int pass = im.newLocal(Type.BOOLEAN_TYPE);
                im.push(true);
                im.storeLocal(pass);
            	
                // Target "O" checks this, "R" checks the return value, and P followed by a digit
                // checks the argument at that 1-based position; any other target emits nothing.
                for (String target: pattern.getTargets()) {
                	if ("O".equals(target)) {
        	            // Static methods have no receiver, so an "O" target emits nothing for
        	            // them.
        	            if (!isStatic) {
        	                im.loadThis();
        	                if (bootstrapShortcutEnabled && StringUtil.contains(ObjectShare.BOOTSTRAPPED_CLASSES, owner)) {
        	                    im.getField(Type.getType("L" + owner + ";"), "$$CONTRAST_TRACKED$$", Type.BOOLEAN_TYPE);
        	                }
        	                else {
        	                	AsmTypes.invokeIsTracked(im);
        	                }
    	                	Label t = new Label();
    	                	im.visitJumpInsn(IFEQ, t);
                            im.push(true);
                            im.storeLocal(pass);
                            im.visitLabel(t);
        	            }
            		}// end if this
                	
                	else if ("R".equals(target) && !AsmTypes.isPrimitiveValueType(returnType) && !Type.VOID_TYPE.equals(returnType)) {
                		Label t = new Label();
            			im.dup();
                        if (bootstrapShortcutEnabled && StringUtil.contains(ObjectShare.BOOTSTRAPPED_CLASSES, returnType.getInternalName())) {
                			im.ifNull(t);
                			im.dup();
                            im.getField(returnType, "$$CONTRAST_TRACKED$$", Type.BOOLEAN_TYPE);
                        }
                        else {
                        	AsmTypes.invokeIsTracked(im);
                        }
                		im.visitJumpInsn(IFEQ, t);
                        im.push(true);
                        im.storeLocal(pass);
                        im.visitLabel(t);
                	}
                	else if ('P' == target.charAt(0) && Character.isDigit(target.charAt(1))) {
                		String index = target.substring(1, 2);
                		int i = Integer.parseInt(index)-1;
                		if ((i < argt.length) && !AsmTypes.isPrimitiveValueType(argt[i]) ) {
                    		Label t = new Label();
                			im.loadArg(i);
                            // The shortcut reads the field only after a null test, reloading the
                            // argument for the read.
                            if (bootstrapShortcutEnabled && StringUtil.contains(ObjectShare.BOOTSTRAPPED_CLASSES, argt[i].getInternalName())) {
	                			im.ifNull(t);
	                			im.loadArg(i);
	                            im.getField(argt[i], "$$CONTRAST_TRACKED$$", Type.BOOLEAN_TYPE);
                            }
                            else {
                            	AsmTypes.invokeIsTracked(im);
                            }
                    		im.visitJumpInsn(IFEQ, t);
                            im.push(true);
                            im.storeLocal(pass);
                            im.visitLabel(t);
                		}
                	}
                } // end for loop
                im.loadLocal(pass);
                
                im.visitJumpInsn(IFEQ, safe);
            	}
                
            	// The returned local index holds the boxed return value for the traceTagging call.
            	int returnHolder = AsmTypes.boxReturnValue(im, opcode, im.getDesc(), isInit);

            	// The push order follows traceTagging's parameters: the same method context as at
            	// entry, then the return value, tags, targets and the deep flag.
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
	            AsmTypes.pushBoxedArgsArray(im, isStatic, argt);	// arg values
	            AsmTypes.pushClassArray(im, ownerVersion, isStatic, argt);	// arg types
	            im.loadLocal(returnHolder);									// the return value
	            AsmTypes.pushBoxedReturnType(im, ownerVersion, desc);
	            
	            // The tags come from the policy's tag list for the pattern's group id and are
	            // joined into one string constant.
	            String uiCode = StringUtil.join(pattern.getPolicy().getTagListById(pattern.getGroupId()).getTags(), "", "");
	            im.visitLdcInsn(uiCode);									// tags
	            // The pattern's targets are joined into one string and passed alongside the tags.
	            im.visitLdcInsn(StringUtil.join(pattern.getTargets(), "", ""));
	            im.push(pattern.isDeep());

            	im.visitMethodInsn(INVOKESTATIC,
            			Type.getInternalName(EventController.class), traceTaggingName, 
            			Type.getMethodDescriptor(traceTaggingMethod));

            	// Guards jump here to skip the tagging call.
            	im.visitLabel(safe);
            	
            }
        }
		
	}


    private static final String constructorName = "<init>";
    private static final String traceTaggingName = "traceTagging";
    private static final String enterMethodScopeName = "enterMethodScope";
    private static final String leaveMethodScopeName = "leaveMethodScope";
    

    /**
     * These methods are looked up by name on EventController when this class initializes. Only
     * their descriptors are used, to build the emitted calls.
     */
    private static final Method leaveMethodScopeMethod = 
    		ReflectionUtil.findPublicMethod(EventController.class, leaveMethodScopeName);

    private static final Method traceTaggingMethod = 
    		ReflectionUtil.findPublicMethod(EventController.class, traceTaggingName);

    /**
     * The shared empty result returned by matchingTagNodes on a miss.
     */
    private static final Set<PolicyNode> emptyNodes = new HashSet<PolicyNode>();
    
    
    private static final Method enterMethodScopeMethod = 
    		ReflectionUtil.findPublicMethod(EventController.class, enterMethodScopeName);

	/***********************************************************/
    // bootstrap class shortcut
	/***********************************************************/ 

	// whether tracked flags of bootstrapped classes may be read directly
	private static final boolean bootstrapShortcutEnabled = SslConfigChecker.isTrackedSupported();

}
