package com.telrenix.contrast.runtime;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * 
 * TraceListener is called back when a trace occurs.
 * 
 */
@DontObfuscate
public abstract class TraceListener {

    /**
     * Called when an event is processed
     * 
     * @param event
     */
    public abstract void eventOccurred(TraceEvent event);

}
