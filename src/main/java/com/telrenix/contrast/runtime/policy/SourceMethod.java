package com.telrenix.contrast.runtime.policy;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * Single source node
 *
 */
@DontObfuscate
public class SourceMethod extends ExactPolicyNode {

    /** The id of this method */
    String id;

    /**
     * Create this method
     * @param className the name of the class
     * @param methodName the name of the method
     * @param parameterTypes the types of the methods
     */
    public SourceMethod(String className, SimplePattern methodName, String[] parameterTypes) {
        // Tags start empty through the parent constructor. id stays null until setId is called.
        super(className, methodName, parameterTypes);
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
}
