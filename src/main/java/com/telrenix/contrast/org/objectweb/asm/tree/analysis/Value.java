package com.telrenix.contrast.org.objectweb.asm.tree.analysis;

/**
 * A symbolic execution stack frame value.
 *
 */
public interface Value {

    /**
     * The size of this value expressed in stack map frame slots.
     *
     * @return the size of this value expressed in stack map frame slots.
     */
    int getSize();
}
