package com.telrenix.contrast.runtime.agent.httphooks;

import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;

/**
 * Parent class for a "hook" into an application's HTTP request flow.
 * 
 */
public abstract class HttpHook {

	/**
	 * Called when the HTTP request is beginning.
	 */
	public void onRequestStart(HttpRequest requestHandle) {
	}

	/**
	 * Called when the HTTP request begins its response processing.
	 */
	public void onResponseStart(HttpRequest requestHandle, HttpResponse responseHandle) {
	}

	/**
	 * Called with a chunk of the HTTP response as it is written out.
	 */
	public void onResponseChunk(HttpRequest requestHandle, HttpResponse responseHandle, String chunk) {
	}

	/**
	 * Called after the request has been fully processed.
	 */
	public void onResponseEnd(HttpRequest requestHandle, HttpResponse responseHandle) {
	}

}
