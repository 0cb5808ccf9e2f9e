/*
 * Carries one Trace to trace listeners; the trace can be replaced after construction and is not
 * checked for null.
 */
package com.telrenix.contrast.runtime;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.Trace;

/**
 * 
 * TraceEvent includes a Trace.
 * 
 */
@DontObfuscate
public class TraceEvent {
    private Trace trace;

    public TraceEvent(Trace trace)
    {
        this.trace = trace;
    }

    public Trace getTrace() {
        return trace;
    }

    public void setTrace(Trace trace) {
        this.trace = trace;
    }
}
