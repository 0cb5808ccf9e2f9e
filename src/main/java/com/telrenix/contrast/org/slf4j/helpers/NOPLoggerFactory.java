package com.telrenix.contrast.org.slf4j.helpers;

import com.telrenix.contrast.org.slf4j.ILoggerFactory;
import com.telrenix.contrast.org.slf4j.Logger;

/**
 * NOPLoggerFactory is an trivial implementation of {@link ILoggerFactory} which always returns
 * the unique instance of NOPLogger.
 */
public class NOPLoggerFactory implements ILoggerFactory {

	public Logger getLogger(String name) {
		// The name is ignored: every call returns the same shared NOPLogger instance.
		return NOPLogger.NOP_LOGGER;
	}

}
