package com.telrenix.contrast.runtime.policy.rules;

/**
 * Scope that a rule can have.
 * 
 *
 */
public enum RuleScope {

	/**
	 * Request is the only scope defined.
	 */
	Request;
}
