/*
 * Passes each response chunk to the response watchers of the providers attached to the request,
 * but only while the request is scanning its response.
 */
package com.telrenix.contrast.runtime.agent.httphooks;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

import java.util.Collection;

public class ResponseChunkHandler extends HttpHook {

	@Override
	public void onResponseChunk(final HttpRequest requestHandle, HttpResponse responseHandle, String chunk) {
		if (requestHandle == null || !requestHandle.isScanningResponse()) {
			return;
		}

		Collection<RuleProvider> providers = requestHandle.getResponseProviders();
		try {
			// A null provider collection makes this loop throw, and the outer Throwable handler
			// logs it instead of passing it to the caller.
			for (RuleProvider provider : providers) {
				HttpWatcher watcher = provider.getResponseWatcher();
				if (watcher == null) {
					continue;
				}
				log.debug("Handing off chunk to {})", watcher.getClass().getName());
				// Each watcher's exception is caught on its own, so the remaining watchers still
				// receive the chunk.
				try {
					watcher.onChunkReceived(chunk);
				} catch (Exception e) {
					log.error("Rule unable to process request: {}", watcher.getClass().getSimpleName(), e);
				}
			}
		} catch (Throwable e) {
			log.error("Problem parsing chunk or processing chunks within rules", e);
		}
	}

	private static final Logger log = LoggerFactory.getLogger(ResponseChunkHandler.class);

}
