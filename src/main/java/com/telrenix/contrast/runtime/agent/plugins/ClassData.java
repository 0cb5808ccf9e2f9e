/*
 * Pairs a loaded Class with its bytes in two public, mutable fields.
 */
package com.telrenix.contrast.runtime.agent.plugins;

public class ClassData {
    public Class<?> type;
    public byte[] bytes;
    
    public ClassData(Class<?> type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
    }
}
