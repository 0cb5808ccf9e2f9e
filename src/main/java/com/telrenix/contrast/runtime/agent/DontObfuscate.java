package com.telrenix.contrast.runtime.agent;

/**
 * Classes annotated with this annotation will be excluded from obfuscation. This annotation is
 * applied at the class level.
 */
public @interface DontObfuscate {
}
