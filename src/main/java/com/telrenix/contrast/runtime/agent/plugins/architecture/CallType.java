/*
 * Kinds of outbound access a method can be classified as.
 */
package com.telrenix.contrast.runtime.agent.plugins.architecture;

public enum CallType {
    StatementCall,
    LdapCall,
    HttpCall,
    ApacheCommonsHttpCall,
    ApacheHttpCall,
}
