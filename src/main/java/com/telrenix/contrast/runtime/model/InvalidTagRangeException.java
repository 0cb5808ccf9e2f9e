package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * Exception thrown when an invalid tag range is created.
 * 
 */
@DontObfuscate
public class InvalidTagRangeException extends Exception {

    private static final long serialVersionUID = 9029938257656726689L;

    /**
     * This is a checked exception, so callers building tag ranges must catch or declare it.
     */
    public InvalidTagRangeException(String message) {
        super(message);
    }

}
