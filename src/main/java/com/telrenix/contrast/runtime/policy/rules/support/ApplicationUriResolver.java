package com.telrenix.contrast.runtime.policy.rules.support;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.apps.Application;

import java.io.IOException;
import java.io.InputStream;

public class ApplicationUriResolver extends UriResolver {
	
	/**
	 * Application whose resources are searched, fixed at construction.
	 */
	private Application application;
	private static final String appPrefix = "app://";
	
	public ApplicationUriResolver(Application application) {
		this.application = application;
	}
	
	@Override
	public InputStream resolve(String relativeURI) throws IllegalArgumentException {
		InputStream stream = null;
		if (relativeURI != null && relativeURI.startsWith(appPrefix)) {
			String path = relativeURI.substring(appPrefix.length());
			try {
				stream = application.getResourceAsStream(path);
			} catch (IOException e) {
				/**
				 * The failure is only logged; a null stream is
				 * returned and the caller decides what to do.
				 */
				log.error("Problem reading resource: "+path, e);
			}
		} else {
			throw new IllegalArgumentException("Unknown uri protocol on URI: "+relativeURI);
		}
		return stream;
	}
	
	private static final Logger log = Logger.getLogger(ApplicationUriResolver.class);
}
