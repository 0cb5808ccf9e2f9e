package com.telrenix.contrast.runtime.policy.rules.support;

import java.io.InputStream;

public class ClasspathUriResolver extends UriResolver {

	private static final String classpathPrefix = "classpath://";
	@Override
	public InputStream resolve(String relativeURI) throws IllegalArgumentException {
		if(relativeURI != null && relativeURI.startsWith(classpathPrefix)) {
			/**
			 * Resolve against the thread context class loader.
			 */
			String path = relativeURI.substring(classpathPrefix.length());
			return Thread.currentThread().getContextClassLoader().
				getResourceAsStream(path);
		} else {
			throw new IllegalArgumentException("Unknown uri protocol on URI: "+relativeURI);		
		}		
	}
}
