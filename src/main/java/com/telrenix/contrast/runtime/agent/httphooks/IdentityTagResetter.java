/*
 * Clears the shared IdentityTagManager at both the start and the end of each request, so tags from
 * one request are not left for the next. This happens only while identity tagging is enabled,
 * which is checked on every call.
 */
package com.telrenix.contrast.runtime.agent.httphooks;

import com.telrenix.contrast.runtime.IdentityTagManager;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;

public class IdentityTagResetter extends HttpHook {
	private static final IdentityTagManager tagManager = IdentityTagManager.get();

	@Override
	public void onRequestStart(HttpRequest requestHandle) {
		if (IdentityTagManager.isIdentityTaggingEnabled()) {
			tagManager.clear();
		}
	}

	@Override
	public void onResponseEnd(HttpRequest requestHandle, HttpResponse responseHandle) {
		if (IdentityTagManager.isIdentityTaggingEnabled()) {
			tagManager.clear();
		}
	}
}
