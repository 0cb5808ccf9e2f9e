/*
 * Boots an embedded Felix framework with a fresh temporary cache, installs the bundle file named
 * by the first argument, starts it so its activator runs, then stops the framework.
 */
package osgi;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * Starts Apache Felix embedded, installs and starts the bundle given as the first argument, then stops Felix.
 * The bundle's activator prints what it found.
 */
public class FelixLauncher {

	public static void main(String[] args) throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix-cache").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Felix felix = new Felix(config);
		felix.start();
		Bundle bundle = felix.getBundleContext().installBundle(new File(args[0]).toURI().toString());
		bundle.start();
		felix.stop();
		// Bounded wait: the framework gets up to 10000 ms to finish stopping before main returns.
		felix.waitForStop(10000);
	}
}
