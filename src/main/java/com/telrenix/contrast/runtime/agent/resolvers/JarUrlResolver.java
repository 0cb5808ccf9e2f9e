/*
 * Maps a jar-protocol URL to a file on disk. It hands the URL's path to the first of four
 * archive-path resolvers that accepts it.
 */
package com.telrenix.contrast.runtime.agent.resolvers;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.resolvers.jar.ClassesDirResolver;
import com.telrenix.contrast.runtime.agent.resolvers.jar.JarFileResolver;
import com.telrenix.contrast.runtime.agent.resolvers.jar.JbossWarResolver;
import com.telrenix.contrast.runtime.agent.resolvers.jar.ResolverBase;
import com.telrenix.contrast.runtime.agent.resolvers.jar.TomcatJarResolver;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class JarUrlResolver extends UrlResolver {
	private static final Logger log = LoggerFactory
			.getLogger(JarUrlResolver.class);
	List<ResolverBase> fResolvers = new ArrayList<ResolverBase>();

	public JarUrlResolver() {
		fResolvers.add(new ClassesDirResolver());
		fResolvers.add(new JbossWarResolver());
		fResolvers.add(new JarFileResolver());
		fResolvers.add(new TomcatJarResolver());
	}

	@Override
	public File toFile(URL path) {
		// For a jar URL the path is the inner URL; for example, jar:file:/a/b.war!/x/Y.class gives
		// file:/a/b.war!/x/Y.class, which is what each resolver tests.
		String protocolPath = path.getPath();

		// Resolvers are tried in constructor order, and the first one that accepts the path
		// decides the result, even when its toFile returns null. If none accepts, the method logs
		// at debug and returns null.
		for (int i = 0; i < fResolvers.size(); i++) {
			ResolverBase resolver = fResolvers.get(i);

			if (resolver.accepts(protocolPath)) {
				return resolver.toFile(path, protocolPath);
			}
		}

		log.debug("Couldn't read unexpected JAR protcol format for {}",
				path.toExternalForm());
		return null;
	}
}
