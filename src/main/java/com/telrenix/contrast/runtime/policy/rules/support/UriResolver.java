package com.telrenix.contrast.runtime.policy.rules.support;

import java.io.InputStream;

/**
 * Pattern: given some uri, which can be a relative one
 * with some scheme (per a given subclass), which is not
 * usable in an app scenario, give me something usable
 * in an app scenario that points to the resource uri
 * identifies.
 *
 */
public abstract class UriResolver {

	/**
	 * Implementations throw IllegalArgumentException for schemes they do not handle. The shown
	 * implementations may return null when the resource cannot be read.
	 */
	public abstract InputStream resolve(String uri) throws IllegalArgumentException;
}
