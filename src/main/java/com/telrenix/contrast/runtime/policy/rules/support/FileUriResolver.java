/*
 * Opens a FileInputStream for a file URI and returns it to the caller, who must close it.
 */
package com.telrenix.contrast.runtime.policy.rules.support;

import com.telrenix.contrast.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Accepts files only with URI hierarchical data
 * like: file:/a/b/c/d
 *
 */
public class FileUriResolver extends UriResolver {
	
	@Override
	public InputStream resolve(String uri) throws IllegalArgumentException {
		InputStream stream = null;
		File f = null;
		try {
			// A malformed URI becomes IllegalArgumentException, and new File(URI) also throws
			// IllegalArgumentException for a URI that is not an absolute hierarchical file URI.
			URI u = new URI(uri);
			f = new File(u);
			stream = new FileInputStream(f);
		} catch (URISyntaxException t) {
			throw new IllegalArgumentException("Bad file URI: "+uri);
		} catch (IOException e) {
			// A missing or unreadable file is only logged, and null is returned.
			log.error("Problem reading file: "+uri, e);
		}
		return stream;
	}
	private static final Logger log = Logger.getLogger(FileUriResolver.class);

}
