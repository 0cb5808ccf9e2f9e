package com.telrenix.contrast.runtime;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * 
 * ContrastEventListener is called back for Contrast events.
 * 
 */
@DontObfuscate
public abstract class ContrastEventListener {

    /**
     * Called when an event occurs
     * 
     * @param event
     */
    public abstract void eventOccurred(ContrastEvent event);

}
