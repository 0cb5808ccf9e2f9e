package com.telrenix.contrast.runtime.policy.rules.custom;

/**
 * Exception raised when failing to parse
 * sanitizer/validator
 */
public class CustomRuleException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The parse failure is kept as the cause.
     */
    public CustomRuleException(Exception e) {
        super(e);
    }

}
