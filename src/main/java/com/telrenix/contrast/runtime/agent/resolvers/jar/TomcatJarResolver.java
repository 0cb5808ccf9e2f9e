/*
 * Resolves a class entry inside a war, jar or ear to its file within an extracted copy of that
 * archive. The copy is made in the temp directory and reused by content digest.
 */
package com.telrenix.contrast.runtime.agent.resolvers.jar;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.regex.Pattern;

public class TomcatJarResolver extends ResolverBase
{
	static final Pattern pattern = Pattern.compile("^file:.*\\.(war|jar|ear)\\!(.*)\\.class$", Pattern.CASE_INSENSITIVE);
	private static final Logger log = LoggerFactory.getLogger(TomcatJarResolver.class);
	
	
	@Override
	public boolean accepts(String path)
	{
		return pattern.matcher(path).matches();
	}
	
	@Override
	public File toFile(URL path, String protocolPath)
	{
		try
    	{
			String jarPath = protocolPath.substring(5, protocolPath.indexOf('!'));
			// For file:/srv/app.war!/com/x/A.class, jarPath is /srv/app.war and jarInnerPath is
			// /com/x/A.class; both split at the first "!".
			String jarInnerPath = protocolPath.substring(protocolPath.indexOf('!') + 1);
			File f = resolveCachedFile(jarPath);
			
			// The result is the inner class path under the extracted directory, such as
			// tmpdir/contrast_exp_<md5>_app.war/com/x/A.class. Any exception is logged at debug
			// and returns null.
			return new File(f, jarInnerPath);
    	} catch (IOException e) {
    		// could not read this file
    		log.debug("Couldn't parse jar/file Tomcat jar path path to URL: {}",
					path != null ? path.toExternalForm() : "null");
    	} catch (Throwable t) {
    		log.debug("Couldn't use VFS to read JBoss WAR path from URL: {}",
					path != null ? path.toExternalForm() : "null");
    	}
		
		return null;
	}
}
