/*
 * At response end, gives each attached provider's response watcher a last call, but only for
 * requests marked analyzing. This is skipped when response scanning is switched off by a system
 * property read once at class load. Watchers run with EventController turned off, and the finally
 * block turns it back on even when a watcher or the lookup throws.
 */
package com.telrenix.contrast.runtime.agent.httphooks;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;
import com.telrenix.contrast.runtime.util.ConsoleLog;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.util.Collection;

public class ResponseEndHandler extends HttpHook {

	@Override
	public void onResponseEnd(HttpRequest requestHandle, HttpResponse responseHandle) {
		// if we're not analyzing this request, let's not waste effort
		// with assessments
		boolean analyzing = requestHandle.isAnalyzing();
		if (!analyzing) {
			return;
		}

		try {
			EventController.turnOffContrast();
			if (!isResponseScanningDisabled()) {
				notifyResponseEnd(requestHandle, responseHandle);
			}
		} finally {
			EventController.turnOnContrast();
		}
	}

	/**
	 * Lets any applicable HttpWatcher know that this request is ending, e.g.,
	 * for a last chance to act.
	 */
	private void notifyResponseEnd(HttpRequest requestHandle, HttpResponse responseHandle) {
		Collection<RuleProvider> providers = requestHandle != null ? requestHandle.getResponseProviders() : null;
		// A null request or a null provider collection means there is nothing to notify.
		if (providers != null) {
			for (RuleProvider provider : providers) {
				HttpWatcher watcher = provider.getResponseWatcher();
				if (watcher != null) {
					// Each watcher failure is logged on its own, so one failing rule does not stop
					// the rest from receiving onResponseEnd.
					try {
						watcher.onResponseEnd(requestHandle, responseHandle);
					} catch (Exception e) {
						log.warn("Problem issuing onResponseEnd() events to {}", watcher.getClass().getName(), e);
					}
				}
			}
		}
	}

	/**
	 * Whether response scanning rules are disabled.
	 */
	public boolean isResponseScanningDisabled() {
		// Reads the public static field on every call, so assigning it at runtime takes effect for
		// all instances.
		return responseScanningDisabled;
	}

	/**
	 * Whether the <code>contrast.scanresponses</code> system property is set
	 * to <code>false</code>.
	 */
	public static boolean responseScanningDisabled = StringUtil.isFalse(PrivilegedProperties
			.getSystemProperty("contrast.scanresponses"));

	static {
		// let the user know that it's disabled
		if (responseScanningDisabled) {
			// Runs once at class initialization, so changing the field later does not log again.
			ConsoleLog.logInfo("Disabling response scanning rules for better performance.");
		}
	}

	private static final Logger log = LoggerFactory.getLogger(ResponseEndHandler.class);
}
