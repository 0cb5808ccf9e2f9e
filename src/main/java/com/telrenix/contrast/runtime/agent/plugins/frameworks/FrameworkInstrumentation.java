package com.telrenix.contrast.runtime.agent.plugins.frameworks;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.model.SourceEvent;

import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * Defines behaviors for a piece of framework instrumentation.
 */

public abstract class FrameworkInstrumentation {

	/**
	 * Called when the agent starts, with the JVM's instrumentation instance.
	 */
	public void install(Instrumentation instr) {
	}

	/**
	 * Checks an event seen for possible listening; by default every event is accepted.
	 *
	 * @throws PluginException
	 *             if the event is rejected.
	 */
	public boolean checkEvent(SourceEvent event, String methodName, int argIdx) throws PluginException {
		// The default accepts every event and never throws.
		return true;
	}

	/**
	 * This method instruments a class at load time.
	 * @return a wrapped ClassVisitor, or the given one unchanged
	 */
	public ClassVisitor instrumentClass(ClassVisitor cv, InstrumentationContext context) {
		// The returned visitor becomes the next link in the chain, so an override must delegate to
		// cv; otherwise later visitors and the writer receive nothing.
		return cv;
	}

	/**
	 * This method determines if the framework cares about a specific class.
	 */
	public boolean shouldInstrument(String className, ClassLoader classLoader, ProtectionDomain domain) {
		// By default no class is of interest.
		return false;
	}
}
