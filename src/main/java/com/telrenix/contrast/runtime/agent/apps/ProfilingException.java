/*
 * Checked exception that wraps the underlying cause when profiling an application fails, thrown
 * from profile implementations.
 */
package com.telrenix.contrast.runtime.agent.apps;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * Application profiling failed.
 *
 */
@DontObfuscate
public class ProfilingException extends Exception {

    /**
     * Constructor.
     *
     * @param cause
     */
    public ProfilingException(Throwable cause) {
        super(cause);
    }

}
