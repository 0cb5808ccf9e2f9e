package com.telrenix.contrast.runtime.agent.resolvers;

import com.telrenix.contrast.org.apache.log4j.Logger;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Resolve File: URL to the location of the File in disk for this protocol path.
 */
public class FileUrlResolver extends UrlResolver
{
	private static final Logger log = Logger.getLogger(FileUrlResolver.class);

	@Override
	public File toFile(URL protocolPath)
	{
		try {
    		String ext = protocolPath.toExternalForm();
    		
    		// file: URLs are resolved by stripping the scheme instead of going through toURI()
    		if (!ext.startsWith("file:")) {
    			// Other forms go through toURI(). A URISyntaxException is logged and the method
    			// returns null.
    			File f = new File(protocolPath.toURI());
    			return f;
    		} else {
    			// Drops the five characters of "file:" only: "file:/tmp/a.jar" becomes
    			// "/tmp/a.jar". Percent escapes such as %20 stay in the path as written.
    			String filePath = ext.substring(5);
    			File f = new File(filePath);
    			return f;
    		}
    	} catch (URISyntaxException e) {
    		log.error("Problem reading physical file from file: URI", e);
    	}

    	return null;
	}
}
