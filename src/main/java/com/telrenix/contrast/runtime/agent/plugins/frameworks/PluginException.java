/*
 * Checked exception holding only a message; FrameworkInstrumentation.checkEvent declares it for
 * rejecting an event.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks;

/**
 * A plugin exception
 */

public class PluginException extends Exception {

    private static final long serialVersionUID = 1L;

    public PluginException(String message) {
        super(message);
    }

}
