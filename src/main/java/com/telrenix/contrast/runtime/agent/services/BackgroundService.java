/*
 * Base type for agent background services. Subclasses implement start and stop, and sleepFor gives
 * their polling loops a pause that returns early on interruption instead of throwing.
 */
package com.telrenix.contrast.runtime.agent.services;

import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;

import java.lang.instrument.Instrumentation;
import java.util.List;

public abstract class BackgroundService {

    public abstract void start(Instrumentation inst, List<ContrastPlugin> plugins);
    public abstract void stop();

    protected void sleepFor(long msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // Don't care
        }
    }

}
