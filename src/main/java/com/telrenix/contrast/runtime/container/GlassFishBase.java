package com.telrenix.contrast.runtime.container;

/**
 * Base for GlassFish server targets.
 */
public abstract class GlassFishBase extends ServerTarget {
}
