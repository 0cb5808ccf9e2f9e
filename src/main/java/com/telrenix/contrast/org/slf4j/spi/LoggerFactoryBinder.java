package com.telrenix.contrast.org.slf4j.spi;

import com.telrenix.contrast.org.slf4j.ILoggerFactory;

/**
 * Provides the {@link ILoggerFactory} instance to bind to.
 *
 */
public interface LoggerFactoryBinder {
	
	/**
	 * Return the instance of {@link ILoggerFactory} to bind to.
	 * 
	 * @return instance of {@link ILoggerFactory}
	 */
	public ILoggerFactory getLoggerFactory();

	/**
	 * 	The String form of the {@link ILoggerFactory} object that this
	 *   {@link LoggerFactoryBinder} instance is
	 *   intended to return. 
	 * 
	 * @return the class name of the intended {@link ILoggerFactory} instance
	 */
	public String getLoggerFactoryClassStr();
}
