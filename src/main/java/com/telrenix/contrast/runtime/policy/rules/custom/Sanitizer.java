package com.telrenix.contrast.runtime.policy.rules.custom;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * Representation of a method that sanitizes/cleans user input.
 *
 */
@DontObfuscate
public class Sanitizer extends CustomRuleAPI {

    /**
     * Kept only if exactly one of the return or one reference parameter is marked.
     */
    public Sanitizer(String api) {
        super(api);
    }

}
