package com.telrenix.contrast.runtime.agent;

/**
 * Wraps exceptions that occur in the initialization so that we can tell 
 * if they are a user issue or an internal issue with the Contrast engine
 */
public class AgentException2 extends Exception {

	private static final long serialVersionUID = 4512641635571713006L;

	/**
	 * Wrap up message and original exception
	 * @param message message
	 * @param cause cause
	 */
	public AgentException2(final String message, final Exception cause) {
		// Message and cause are kept as given, so the original stack trace stays reachable through
		// getCause.
		super(message, cause);
	}

}
