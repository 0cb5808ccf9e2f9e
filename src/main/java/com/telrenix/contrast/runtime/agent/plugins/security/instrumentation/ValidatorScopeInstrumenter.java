package com.telrenix.contrast.runtime.agent.plugins.security.instrumentation;

import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.pattern.PatternController;
import com.telrenix.contrast.runtime.agent.plugins.security.MethodInstrumenter;
import com.telrenix.contrast.runtime.agent.plugins.security.WrappedContrastMethod;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.policy.PolicyNode;
import com.telrenix.contrast.runtime.policy.ValidatorScope;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Instrumentation for a method that links to a scope of on-heap filtering
 * 
 */
public class ValidatorScopeInstrumenter implements Opcodes {

	/**
	 * Construct the set of matching {@link ValidatorScope}s.
	 * 
	 * @param contrastMethods the methods to match against the policy's validator scopes
	 * @return the matching scopes, or an empty set if none match
	 */
	public static Set<PolicyNode> matchingScopes(List<ContrastMethod> contrastMethods) {
		// The set is only allocated on the first match; otherwise the shared EMPTY_SCOPES is
		// returned, which callers must not modify.
		Set<PolicyNode> matchingScopes = null;
		for (ValidatorScope scope : Contrast.getPolicy().getWildcardValidatorScopes()) {
			for (ContrastMethod method : contrastMethods) {
				if (scope.isInheritable() || !(method instanceof WrappedContrastMethod)) {
					// rule is inheritable, or the method segment is not
					// inherited itself
					if (scope.match(method, false)) {
						// found a match, add the scope:
						if (matchingScopes == null) {
							matchingScopes = new HashSet<PolicyNode>();
						}
						matchingScopes.add(scope);
					}
				}
			}
		}
		return (matchingScopes != null ? matchingScopes : EMPTY_SCOPES);
	}
	private static final Type PATTERN_CONTROLLER_TYPE = Type
			.getType(PatternController.class);

	
	/**
	 * Emits one onValidatorEnter per ValidatorScope in the set. leaveScopes must get the same set
	 * so every enter has an exit. Other PolicyNode kinds are ignored.
	 */
	public static void enterScopes(MethodInstrumenter m,
			Set<PolicyNode> matchingScopes) {
		for (PolicyNode scope : matchingScopes) {
			if (scope instanceof ValidatorScope) {
				// get() pushes the controller and invokeVirtual consumes it; the void call leaves
				// the stack as it was.
				m.invokeStatic(PATTERN_CONTROLLER_TYPE, new Method("get", "()L" + PATTERN_CONTROLLER_TYPE.getInternalName() + ";"));
				m.invokeVirtual(PATTERN_CONTROLLER_TYPE, new Method("onValidatorEnter", "()V"));
			}
		}
	}

	public static void leaveScopes(MethodInstrumenter m,
			Set<PolicyNode> matchingScopes) {
		for (PolicyNode scope : matchingScopes) {
			if (scope instanceof ValidatorScope) {
				m.invokeStatic(PATTERN_CONTROLLER_TYPE, new Method("get", "()L" + PATTERN_CONTROLLER_TYPE.getInternalName() + ";"));
				m.invokeVirtual(PATTERN_CONTROLLER_TYPE, new Method("onValidatorExit", "()V"));
			}
		}
	}

	/**
	 * Shared empty result for every call with no matching scope.
	 */
	private static final Set<PolicyNode> EMPTY_SCOPES = new HashSet<PolicyNode>();

}
