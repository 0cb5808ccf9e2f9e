package com.telrenix.contrast.runtime.agent.plugins;

import com.telrenix.contrast.runtime.agent.ContrastEngine;

/**
 * This allows objects that don't have a singleton pattern to be alerted to an overall startup. It is up
 * to the impl to get access to the ContrastEngine (the argument) if it wants to work with the global
 * state of the Contrast platform.
 */
public abstract class LifecycleListener extends PluginBase {

    /**
     * The global platform has been started, and clients can now register for services.
     */
    public void onStart(ContrastEngine engine) {}

    /**
     * The global engine is shutting down, and clients should unload themselves from any established resources.
     */
    public void onStop(ContrastEngine engine) {}

    /**
     * Gets the same engine argument as onStart and onStop. The default implementation does
     * nothing.
     */
    public void onReset(ContrastEngine engine) {}
}
