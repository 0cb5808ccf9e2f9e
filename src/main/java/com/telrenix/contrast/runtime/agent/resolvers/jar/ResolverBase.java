package com.telrenix.contrast.runtime.agent.resolvers.jar;

import com.telrenix.contrast.runtime.util.Digests;
import com.telrenix.contrast.runtime.util.ZipExtractor;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all JAR/ JAR Inside WAR / JAR Inside EAR attachment resolvers.
 * 
 * This class provides common methods for resolving, e.g. to simplify the resolution of an inner file
 * (i.e. in JAR Inside WAR) to a file on disk we can analyze.
 */
public abstract class ResolverBase
{
	public abstract boolean accepts(String path);
	public abstract File toFile(URL path, String protocolPath);

	/**
	 * Keyed by the MD5 of the file contents, so archives with identical bytes share one
	 * extraction. The name hint of the first one resolved stays in the cached path.
	 */
	File resolveCachedFile(String path) throws IOException
	{
		String fileDigest = Digests.fileMd5(path);
		String cachedFilePath = cache.get(fileDigest);
		
		if (cachedFilePath != null) {
			return new File(cachedFilePath);
		}
		
		// resolve the full path where this file would get inside the temp dir
		cachedFilePath = tempFilePath(fileDigest, new File(path).getName()); 
		
		File resolvedFile = new File(cachedFilePath);
		
		// Recorded before extraction, so a later call with the same digest returns this path even
		// if unzip threw.
		cache.put(fileDigest, cachedFilePath);
		
		// A file already at this temp path is reused without extracting again.
		if (!resolvedFile.exists()) {
			ZipExtractor unzip = new ZipExtractor();
			unzip.unzip(path, cachedFilePath);
		}
		
		return resolvedFile;
	}
	
	String tempFilePath(String fileDigest, String nameHint)
	{
		// E.g. tmpdir "/tmp", name "app.war" gives "/tmp/contrast_exp_<digest>_app.war".
		return PrivilegedProperties.getSystemProperty("java.io.tmpdir") + File.separatorChar + tempPrefix + fileDigest + "_" + nameHint;
	}

	/**
	 * Static and shared by every resolver instance. Nothing here removes entries.
	 */
	static final Map<String, String> cache = new HashMap<String, String>();
	static final String tempPrefix = "contrast_exp_";
}
