/*
 * Builds, when the class loads, one shared registry holding an ordered list of framework
 * instrumentation plugins. The constructor fixes that order. The Tomcat plugin is skipped when the
 * tomcat.supporter.disabled property is accepted as true, and PatternPlugin always comes last.
 * getFrameworks hands out the list itself.
 */
package com.telrenix.contrast.runtime;

import com.telrenix.contrast.runtime.agent.plugins.frameworks.pattern.PatternPlugin;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.util.ArrayList;
import java.util.List;

public class FrameworkRegistry {

	/**
	 * Created eagerly during class initialization, so getInstance never returns null.
	 */
	private static FrameworkRegistry instance = new FrameworkRegistry();

	public static FrameworkRegistry getInstance() {
		return instance;
	}

	/**
	 * Instance field initializers run before this body, so the frameworks list already exists
	 * here, even though it is declared further down.
	 */
	private FrameworkRegistry() {
		frameworks.add(new com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.J2EEFrameworkPlugin());
		frameworks.add(new com.telrenix.contrast.runtime.agent.plugins.frameworks.general.GeneralFrameworkPlugin());
		frameworks.add(new com.telrenix.contrast.runtime.agent.plugins.frameworks.osgi.OsgiPlugin());
		frameworks.add(new com.telrenix.contrast.runtime.agent.plugins.frameworks.additional.AdditionalFrameworkPlugin());
		frameworks.add(new com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion.ApplicationTagPlugin());
		frameworks.add(new com.telrenix.contrast.runtime.agent.plugins.frameworks.concurrency.ConcurrencyInstrumentation());
		frameworks.add(new com.telrenix.contrast.runtime.agent.plugins.frameworks.play.PlayPlugin());

		// The Tomcat plugin is added unless StringUtil.isTrue accepts the
		// tomcat.supporter.disabled property.
		if (!StringUtil.isTrue(PrivilegedProperties.getSystemProperty("tomcat.supporter.disabled"))) {
			// The property is read only once, when the singleton is built. Changing it later has
			// no effect.
			frameworks.add(new com.telrenix.contrast.runtime.agent.plugins.frameworks.tomcat.TomcatPlugin());
		}

		/*
		 * Add the pattern detector last.
		 */
		frameworks.add(new PatternPlugin());

	}

	/**
	 * Holds the plugins in insertion order, which is the order the constructor sets.
	 */
	private List<com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation> frameworks = new ArrayList<com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation>();

	/**
	 * Returns the internal list rather than a copy, so any change a caller makes alters the
	 * registry for everyone.
	 */
	public List<com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation> getFrameworks() {
		return frameworks;
	}

}
