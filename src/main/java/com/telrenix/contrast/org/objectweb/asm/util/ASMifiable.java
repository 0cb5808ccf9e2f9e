package com.telrenix.contrast.org.objectweb.asm.util;

import com.telrenix.contrast.org.objectweb.asm.Label;

import java.util.Map;

/**
 * An object that can be output as ASM code.
 *
 */
public interface ASMifiable {
    /**
     * Prints an ASM code view of this object.
     *
     * @param stringBuffer the buffer to write to.
     * @param varName the name of the variable that contains this object.
     * @param labelNames identifiers for labels.
     */
    void asmify (StringBuffer stringBuffer, String varName, Map<Label, String> labelNames);
}
