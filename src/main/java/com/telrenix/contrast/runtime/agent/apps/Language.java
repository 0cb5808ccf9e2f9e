package com.telrenix.contrast.runtime.agent.apps;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * The language supported by an application.
 *
 */
@DontObfuscate
public enum Language {

    /**
     * Declaration order sets ordinal(). Reordering changes those values and compareTo results.
     */
    Java,

    ColdFusion,

    Play,

    Grails;

}
