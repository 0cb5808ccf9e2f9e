package com.telrenix.contrast.runtime.agent.plugins;

/**
 * Common superclass for the plugin listener types.
 */
public abstract class PluginBase {

}
