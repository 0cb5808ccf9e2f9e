/*
 * On start, this bundle activator tries to load one fixed class through its own bundle's class
 * loader and prints either the loaded class name or the failure.
 */
package osgi.probe;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the probe bundle: loads an agent class through the bundle's own class loader and prints the result.
 */
public class ProbeActivator implements BundleActivator {

	static final String AGENT_CLASS =
			"com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController";

	public void start(BundleContext context) {
		try {
			Class<?> c = getClass().getClassLoader().loadClass(AGENT_CLASS);
			System.out.println("probe: loaded " + c.getName());
		} catch (Throwable t) {
			System.out.println("probe: failed " + t);
		}
	}

	public void stop(BundleContext context) {
	}
}
