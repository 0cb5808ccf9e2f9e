package com.telrenix.contrast.runtime.agent.resolvers;

import java.io.File;
import java.net.URL;

/**
 * Maps a URL of one protocol to a local File. Implementations return null instead of throwing, so
 * callers must handle null.
 */
public abstract class UrlResolver {
	/**
	 * Returns the on-disk location of the file that represents the protocol
	 * code being executed.
	 * 
	 * Note this method should not throw any exception. If in doubt, log the exception, and return null.
	 * 
	 * @return the file that represents the protocol code, null if we could not read this for this
	 * protocol type
	 */
	public abstract File toFile(URL protocolPath);
}
