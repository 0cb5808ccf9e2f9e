/*
 * Offers the escape-templates check only through an application analyzer. Class visitors pass
 * through unchanged and no response watcher is supplied.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.escapetemplatesoff;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;
import com.telrenix.contrast.runtime.util.PlayDetector;

/**
 * Checks for PlayFramework applications that have disabled default
 * escaping of HTML data in templates.
 */
@DontObfuscate
public class EscapeTemplatesOffRule extends RuleProvider {

	public EscapeTemplatesOffRule() {
	}

	@Override
	public ClassVisitor getVisitor(ClassVisitor cv, InstrumentationContext context) {
		return cv;
	}

	@Override
	public HttpWatcher getResponseWatcher() {
		return null;
	}

	@Override
	public ApplicationAnalyzer getApplicationAnalyzer() {
		// The shared EscapeTemplatesOffAnalyzer is handed out only while PlayDetector reports a
		// Play application; otherwise callers get null. The analyzer itself also limits support to
		// PlayApplication types.
		if (PlayDetector.isPlayApp() ) {
			return analyzer; 
		}
		else {
			return null;
		}
	}

	private ApplicationAnalyzer analyzer = new EscapeTemplatesOffAnalyzer();

}
