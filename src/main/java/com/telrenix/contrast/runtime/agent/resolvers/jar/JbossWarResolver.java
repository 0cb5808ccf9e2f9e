/*
 * Handles paths that point into an archive's WEB-INF/classes. The archive is extracted into a
 * digest-keyed temp directory, and that directory is returned.
 */
package com.telrenix.contrast.runtime.agent.resolvers.jar;

import com.telrenix.contrast.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.regex.Pattern;

public class JbossWarResolver extends ResolverBase
{
	static final Pattern pattern = Pattern.compile("^file:.*\\.(war|jar|ear)\\!/WEB-INF/classes$$", Pattern.CASE_INSENSITIVE);
	private static final Logger log = Logger.getLogger(JbossWarResolver.class);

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
			// For file:/d/app.war!/WEB-INF/classes, jarPath is /d/app.war. resolveCachedFile then
			// returns tmpdir/contrast_exp_<md5>_app.war, unzipping into it only if it is absent.
			// Any failure is logged at debug and gives null.
			String jarPath = protocolPath.substring(5, protocolPath.indexOf('!'));
			
			return resolveCachedFile(jarPath);
    	} catch (IOException e) {
    		// could not read this file
    		log.debug("Couldn't parse jar/file JBoss WAR path to URL: " + path.toExternalForm());
    	} catch (Throwable t) {
    		log.debug("Couldn't use VFS to read JBoss WAR path from URL: " + path.toExternalForm());
    	}
		
		return null;
	}
}
