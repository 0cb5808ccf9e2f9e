package com.telrenix.contrast.runtime.agent;

/**
 * A runtime exception carrying a reason and a context.
 */
public class AgentException extends RuntimeException {
	private static final long serialVersionUID = -2034444505119896067L;
	/**
	 * Reason for the error.
	 */
	String reason;
	/**
	 * Any context related to the error.
	 */
	String context;

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	/**
	 * Context comes before reason here. The cause is passed to RuntimeException, so getCause()
	 * returns it.
	 */
	public AgentException(Throwable cause, String context, String reason) {
		super(cause);
		this.context = context;
		this.reason = reason;
	}

}
