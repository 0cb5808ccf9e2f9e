/*
 * Resolves file: paths ending in .jar that contain "!" to the outermost archive on disk.
 */
package com.telrenix.contrast.runtime.agent.resolvers.jar;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;

import java.io.File;
import java.net.URL;

public class JarFileResolver extends ResolverBase {

	private static final Logger log = LoggerFactory
			.getLogger(JarFileResolver.class);

	@Override
	public boolean accepts(String path) {
		return path.startsWith("file:") && path.endsWith(".jar")
				&& path.contains("!");
	}

	@Override
	public File toFile(URL path, String protocolPath) {
		// Cuts at the first "!", so file:/lib/app.war!/WEB-INF/lib/x.jar gives /lib/app.war.
		String jarPath = protocolPath.substring(5, protocolPath.indexOf('!'));

		log.debug("Resolve jar:file path to {}", jarPath);
		return new File(jarPath);
	}
}
