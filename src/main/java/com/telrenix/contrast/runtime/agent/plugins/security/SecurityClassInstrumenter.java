package com.telrenix.contrast.runtime.agent.plugins.security;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.agent.plugins.NewClassEventListener;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

/**
 * SecurityClassInstrumenter adds the security-aware visitors to newly
 * instrumented classes.
 */
public class SecurityClassInstrumenter extends NewClassEventListener {

	/**
	 * Adds in a SecurityClassAdapter and the rule providers' visitors, but not
	 * if it's an interface
	 */
	@Override
	public ClassVisitor createClassVisitor(ClassVisitor visitor,
			InstrumentationContext localContext) {
		// The access flags come from the context, not from the visitor.
		if (!Modifier.isInterface(localContext.getFlags())) {
			// interfaces are not instrumented

			localContext.getChanger().addAdapter("SecurityClassAdapter");
			visitor = new SecurityClassAdapter(visitor, localContext);
			for (RuleProvider ruleProvider : ApplicationManager.get()
					.getAllRuleProviders()) {
				// Each rule provider wraps the previous visitor. The last provider is therefore
				// outermost and receives class events first, then passes them inward to
				// SecurityClassAdapter.
				visitor = ruleProvider.getVisitor(visitor, localContext);
			}

		}
		return visitor;
	}

	@Override
	public void onNewClass(String className, ClassLoader loader,
			ProtectionDomain domain) {
		// nothing to do here
	}

}
