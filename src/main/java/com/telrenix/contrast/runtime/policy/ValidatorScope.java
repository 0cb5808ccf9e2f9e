/*
 * Describes a validator scope as an exact class, method pattern and parameter list, reusing
 * ExactPolicyNode matching with empty tag arrays.
 */
package com.telrenix.contrast.runtime.policy;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * Plain data node for a validator scope
 */
@DontObfuscate
public class ValidatorScope extends ExactPolicyNode {

    public ValidatorScope(String className, SimplePattern methodName, String[] parameterTypes) {
        super(className, methodName, parameterTypes);
    }
    
}
