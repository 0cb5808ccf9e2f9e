/*
 * Resolves a rule provider class by name and keeps it, accepting only RuleProvider or its
 * subtypes.
 */
package com.telrenix.contrast.runtime.policy.rules;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

/**
 * Container class for rule providers. Holds the class of a RuleProvider.
 */
@DontObfuscate
public class Provider {
	private Class<RuleProvider> providerClass;

	/**
	 * Class.forName throws ClassNotFoundException for an unknown name and initializes the class it
	 * loads. A class not assignable to RuleProvider is rejected with IllegalArgumentException.
	 */
	public Provider(String ruleProvider) throws ClassNotFoundException {
		Class<?> c = Class.forName(ruleProvider);
		
		
		if(!RuleProvider.class.isAssignableFrom(c)) {
			throw new IllegalArgumentException("Invalid rule provider class " + ruleProvider);
		}
		
		// The cast is unchecked, but the isAssignableFrom test above guarantees it holds.
		this.providerClass = (Class<RuleProvider>) c;
	}

	public Class<RuleProvider> getProviderClass() {
		return providerClass;
	}

	public void setProviderClass(Class<RuleProvider> providerClass) {
		this.providerClass = providerClass;
	}
}
