package com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion;

/**
 * General exception for accessing ColdFusion internals.
 */
public class ColdFusionException extends Exception {

    /**
     * Only wraps another exception. The message is taken from the cause.
     */
    public ColdFusionException(Exception cause) {
        super(cause);
    }

}
