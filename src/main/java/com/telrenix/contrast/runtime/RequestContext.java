/*
 * Carries the request, the response and per-request maps as plain mutable properties. Nothing is
 * copied: each setter stores the reference it is given and each getter returns it.
 */
package com.telrenix.contrast.runtime;

import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.model.Trace;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the request, the response, the tainted strings and the traces of a single request.
 */
public class RequestContext {

	private HttpRequest request;
	private HttpResponse response;
	private Map<Integer, Set<String>> taintedStrings;
	private Map<Integer, List<Trace>> traces;

	/**
	 * Every field starts null until its setter is called.
	 */
	public RequestContext() {
	}

	public HttpRequest getRequest() {
		return request;
	}

	public void setRequest(HttpRequest request) {
		this.request = request;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public void setResponse(HttpResponse response) {
		this.response = response;
	}

	/**
	 * Returns the stored map itself, so changes made through it show up in this context.
	 */
	public Map<Integer, Set<String>> getTaintedStrings() {
		return taintedStrings;
	}

	public void setTaintedStrings(Map<Integer, Set<String>> taintedStrings) {
		this.taintedStrings = taintedStrings;
	}

	public Map<Integer, List<Trace>> getTraces() {
		return traces;
	}

	public void setTraces(Map<Integer, List<Trace>> traces) {
		this.traces = traces;
	}

}
