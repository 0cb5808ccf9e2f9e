package com.telrenix.contrast.runtime.agent.resolvers.jar;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;

import java.io.File;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Resolver for paths pointing to a directory with classes, or to a war/jar/ear,
 * whose path ends with !/ or !\
 */
public class ClassesDirResolver extends ResolverBase
{
	/**
	 * Accepts e.g. "file:/srv/app.war!/" or "file:/srv/classes!\", ignoring case.
	 */
	static final Pattern pattern = Pattern.compile("^file:.*(\\.(war|jar|ear)|classes)\\!(\\\\|\\/)$", Pattern.CASE_INSENSITIVE);
	private static final Logger log = LoggerFactory.getLogger(ClassesDirResolver.class);
	
	
	@Override
	public boolean accepts(String path)
	{
		return pattern.matcher(path).matches();
	}
	
	@Override
	public File toFile(URL path, String protocolPath)
	{
		// The pattern ensures the path ends in exactly two characters, "!/" or "!\", so
		// "file:/app/classes!/" becomes "/app/classes".
		protocolPath = protocolPath.substring(0, protocolPath.length() - 2); // whacks "!/"
		
		return new File(protocolPath.substring(5)); // whacks "file:"
	}
}
