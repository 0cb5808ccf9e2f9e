package com.telrenix.contrast.org.objectweb.asm;

/**
 * An edge in the control flow graph of a method body. See {@link Label Label}.
 *
 */
class Edge {

    /**
     * Denotes a normal control flow graph edge.
     */
    static final int NORMAL = 0;

    /**
     * Denotes a control flow graph edge corresponding to an exception handler.
     */
    static final int EXCEPTION = 0x7FFFFFFF;

    /**
     * Information about this control flow graph edge.
     *
     * @see #NORMAL
     * @see #EXCEPTION
     */
    int info;

    /**
     * The successor block of the basic block from which this edge originates.
     */
    Label successor;

    /**
     * The next edge in the list of successors of the originating basic block.
     */
    Edge next;
}
