package com.telrenix.contrast.org.objectweb.asm.commons;

import com.telrenix.contrast.org.objectweb.asm.Label;

/**
 * Generates the cases of a table switch statement.
 *
 */
public interface TableSwitchGenerator {
    /**
     * Generates code for one key; end is the label handed in alongside that key.
     */
    void generateCase (int key, Label end);
    void generateDefault ();
}
