package com.telrenix.contrast.runtime.policy;

/**
 * Exception occurring from parsing of a policy file
 *
 */
public class PolicyException extends Exception {

    private static final long SERIAL_VERSION = 4746673860822398813L;

    /**
     * Ctor
     * @param cause
     */
    public PolicyException(Exception cause) {
        // Keeps the underlying exception as the cause, along with its stack trace.
        super(cause);
    }
    
    /**
     * Ctor
     * @param message
     */
    public PolicyException(String message) {
        // Message only, with no cause attached.
        super(message);
    }
    
}
