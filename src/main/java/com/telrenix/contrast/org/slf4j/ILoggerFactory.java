package com.telrenix.contrast.org.slf4j;

/**
 * An instance of ILoggerFactory returns {@link Logger} instances.
 */
public interface ILoggerFactory {

	/**
	 * Return an appropriate {@link Logger} instance by name.
	 */
	public Logger getLogger(String name);

}
