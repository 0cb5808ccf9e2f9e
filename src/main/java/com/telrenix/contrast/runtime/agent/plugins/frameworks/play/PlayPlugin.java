package com.telrenix.contrast.runtime.agent.plugins.frameworks.play;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.lang.reflect.Modifier;

/**
 * Instrumentation entry point for the Play Framework.
 * 
 * Instruments controllers, global settings classes and the results class.
 */
public class PlayPlugin extends FrameworkInstrumentation {

	/**
	 * The custom global.
	 */
	private static final String globalConfigKey = PrivilegedProperties
			.getSystemProperty("application.global");

	/**
	 * Global settings class names that are checked.
	 */
	private static final String[] globalSettingsClassNames = new String[] {
			"play/api/GlobalSettings", "play/GlobalSettings", "Global" };

	/**
	 * The controller class name.
	 */
	private static final String controllerClassName = "play/mvc/Controller";

	/**
	 * The results class name.
	 */
	private static final String resultsClassName = "play/mvc/Results";

	/**
	 * Each matching check wraps the visitor again, so one class can get several visitors. The one
	 * added last sees the class events first.
	 */
	@Override
	public ClassVisitor instrumentClass(ClassVisitor cv,
			InstrumentationContext ctx) {
		if (isController(ctx)) {
			cv = new PlayControllerVisitor(cv, ctx);
		}

		if (isGlobalSettings(ctx)) {
			cv = new PlayHttpVisitor(cv, ctx);
		}
		
		if (resultsClassName.equals(ctx.getInternalClassName())) {
			cv = new StatusMethodVisitor(cv, ctx);
		}
		return cv;
	}

	/**
	 * Test if current class is a global settings instance.
	 * 
	 * @param ctx
	 *            the instrumentation context
	 * @return true if so
	 */
	private boolean isGlobalSettings(final InstrumentationContext ctx) {
		// A class counts as global settings if its own name, the configured global or any ancestor
		// matches.
		final String internalClassName = ctx.getInternalClassName();
		if (StringUtil
				.contains(globalSettingsClassNames, internalClassName)) {
			return true;
		} else if (globalConfigKey != null
				&& globalConfigKey.equals(internalClassName)) {
			// The property value is compared unchanged with the slash-separated internal name. It
			// is null when the property is unset.
			return true;
		}
		// Ancestors are matched only against the fixed names, not against the configured global.
		for (String ancestor : ctx.getAncestors()) {
			for (String className : globalSettingsClassNames) {
				if (className.equals(ancestor)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Test if the current class is a controller.
	 * 
	 * @param ctx
	 *            the instrumentation context
	 * @return true if a controller, false otherwise
	 */
	private boolean isController(final InstrumentationContext ctx) {
		// Interfaces are excluded. Any other class with Controller among its ancestors qualifies,
		// abstract classes included.
		return !Modifier.isInterface(ctx.getFlags())
				&& ctx.getAncestors().contains(controllerClassName);
	}
}
