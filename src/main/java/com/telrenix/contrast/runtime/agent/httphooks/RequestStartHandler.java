/*
 * Decides at request start whether a request is analyzed. It creates fresh rule providers from the
 * policy and attaches those whose response watchers should scan the response. Watchers that still
 * have a valid cached finding for the normalized URI are left out. Both sensor controllers are
 * switched on or off to match the decision. Later hooks read the outcome through the request's
 * response providers and its analyzing flag.
 */
package com.telrenix.contrast.runtime.agent.httphooks;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.ToggleSettings;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;
import com.telrenix.contrast.runtime.util.Counters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Prepares the request by tagging it with rules to apply.
 * 
 */
public class RequestStartHandler extends HttpHook {

	@Override
	public void onRequestStart(HttpRequest requestHandle) {
		// decide whether this request is analyzed and tracked
		ToggleSettings toggleSettings = Counters.getToggleSettings(requestHandle, Contrast.currentConfig());
		boolean isOn = toggleSettings.enabled;
		boolean isTracking = toggleSettings.tracking;

		// an app unwanted on the server is not analyzed
		Application current = applicationManager.current();
		String appName = current != null ? current.getDisplayName() : "(unresolved app)";
		boolean unwanted = current != null && current.isUnwantedOnServer();

		// these providers provide watchers to be set up on the request
		// and response statefully
		Collection<RuleProvider> providers = new ArrayList<RuleProvider>();

		// add the rules that apply to this app
		try {
			for (Class<?> providerClass : Contrast.getPolicy().getRuleProviders()) {
				// Providers are instantiated per request through their no-argument constructor; an
				// exception ends the loop, keeping only the providers created before it.
				providers.add((RuleProvider) providerClass.newInstance());
			}
		} catch (Exception e1) {
			log.error("Problem adding provider to {}", appName, e1);
		}

		if (isOn && !unwanted) {
			List<RuleProvider> responseProviders = new ArrayList<RuleProvider>();
			FindingCache responseFindingCache = httpManager.getResponseFindingCache();
			for (RuleProvider provider : providers) {
				HttpWatcher watcher = provider.getResponseWatcher();
				// Providers without a response watcher, or whose watcher does not support this
				// request, are neither started nor attached.
				if (watcher == null || !watcher.supports(requestHandle)) {
					continue;
				}

				// check the cache to see if we've cached any findings
				boolean foundCachedFinding = responseFindingCache.hasFinding(requestHandle, watcher.getClass());
				if (!foundCachedFinding) {
					// The watcher is started even when tracking is off, but only tracked requests
					// attach its provider for response scanning.
					watcher.onRequestStart(requestHandle);
					if (isTracking) {
						log.debug("Adding {} to scan responses", watcher);
						responseProviders.add(provider);
					}
				} else {
					log.debug("Already have cached finding for {} and rule {}", requestHandle.getNormalizedUri(),
							provider.getClass().getName());
				}

			}

			log.debug("Setting providers for {} [{}]", appName, providers.size());
			// The list may be empty, for instance when every supporting watcher already had a
			// cached finding.
			requestHandle.setResponseProviders(responseProviders);

			// turn on the sensors for this request
			EventController.activateSensors();
			com.telrenix.contrast.runtime.agent.plugins.architecture.controller.EventController.activateSensors();
		} else {
			// turn off the sensors in case they were on from a previous request
			EventController.deactivateSensors();
			com.telrenix.contrast.runtime.agent.plugins.architecture.controller.EventController
					.deactivateSensors();
		}

		// indicates whether we will do any further processing
		requestHandle.setAnalyzing(isOn);
	}

	private static final HttpManager httpManager = HttpManager.get();
	private static final ApplicationManager applicationManager = ApplicationManager.get();
	private static final Logger log = LoggerFactory.getLogger(RequestStartHandler.class);
}
