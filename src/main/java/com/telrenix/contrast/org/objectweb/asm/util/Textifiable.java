package com.telrenix.contrast.org.objectweb.asm.util;

import com.telrenix.contrast.org.objectweb.asm.Label;

import java.util.Map;

/**
 * An object that can be output in a textual format.
 */
public interface Textifiable {
    
    /**
     * Prints a textual view of this object.
     * @param stringBuffer The buffer to write to.
     * @param labelNames identifiers for labels.
     */
    void textify (StringBuffer stringBuffer, Map<Label, String> labelNames);
}
