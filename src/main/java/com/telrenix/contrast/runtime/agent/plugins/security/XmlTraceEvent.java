/*
 * Mutable holder for one event read by XmlRule. It keeps the invoking and tracked call texts, the
 * type attribute, and data. Data holds the propagation event's data text, is empty for a method
 * event and otherwise stays null.
 */
package com.telrenix.contrast.runtime.agent.plugins.security;

/**
 * Represents a trace event imported from configuration XML file
 */
public class XmlTraceEvent {
	String invokingCall;
	String trackedCall;
	String eventType;
	String data;

	public String getInvokingCall() {
		return invokingCall;
	}

	public void setInvokingCall(String invokingCall) {
		this.invokingCall = invokingCall;
	}

	public String getTrackedCall() {
		return trackedCall;
	}

	public void setTrackedCall(String trackedCall) {
		this.trackedCall = trackedCall;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
