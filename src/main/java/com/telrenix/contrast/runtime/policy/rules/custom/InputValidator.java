package com.telrenix.contrast.runtime.policy.rules.custom;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * Representation of a method that validates user input.
 *
 */
@DontObfuscate
public class InputValidator extends CustomRuleAPI {

    /**
     * Kept only if it tracks its return or at least one reference parameter.
     */
    public InputValidator(String api) {
        super(api);
    }

}
