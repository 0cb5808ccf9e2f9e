/*
 * Decides per request whether the agent analyses it and tracks its response, using the config's
 * sampling settings and a per-URI counter that all request threads share. getToggleSettings builds
 * the ToggleSettings and bumps a global tally of analysed requests, which processedCount reads.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.runtime.agent.httphooks.CaptureCounters;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.ToggleSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request sampling. With sampling off every request is analysed and tracked. With sampling on,
 * each normalized URI starts a window of sampleWindow seconds: its first sampleBaseline requests
 * are analysed and tracked, after that every sampleRequestFrequency-th request is analysed, and
 * every sampleResponseFrequency-th analysed request also has its response tracked. A frequency of
 * 0 or less analyses (or tracks) nothing after the baseline.
 */
public class Counters {

	/**
	 * Keyed by normalized URI and guarded by synchronizing on the map itself. Entries are replaced
	 * when their window expires, never removed.
	 */
	private static final Map<String, CaptureCounters> counters = new HashMap<String, CaptureCounters>();
	private static final AtomicInteger processed = new AtomicInteger();

	public static ToggleSettings getToggleSettings(HttpRequest request, ContrastConfig config) {
		ToggleSettings settings = new ToggleSettings();
		if (config.isSampling()) {
			int baseline = config.getSampleBaseline();
			int requestFrequency = config.getSampleRequestFrequency();
			int responseFrequency = config.getSampleResponseFrequency();
			long now = System.currentTimeMillis();
			synchronized (counters) {
				// requestCount counts the requests and responseCount the analysed requests of
				// the URI's current window; lastUpdatedMillis is when the window started.
				CaptureCounters counter = counters.get(request.getNormalizedUri());
				// The 1000L multiplier makes the seconds-to-milliseconds product a long, so a
				// large window can't overflow int. A fresh counter restarts the baseline for that
				// URI.
				if (counter == null || now - counter.lastUpdatedMillis > config.getSampleWindow() * 1000L) {
					counter = new CaptureCounters();
					counter.lastUpdatedMillis = now;
					counters.put(request.getNormalizedUri(), counter);
				}
				int requests = ++counter.requestCount;
				// With baseline 5 and requestFrequency 10, requests 1 to 5 are analysed, then 15,
				// 25 and so on.
				settings.enabled = requests <= baseline
						|| (requestFrequency > 0 && (requests - baseline) % requestFrequency == 0);
				if (settings.enabled) {
					int analysed = ++counter.responseCount;
					// Counts only analysed requests: with baseline 5 and responseFrequency 2, the
					// 1st to 5th analysed requests are tracked, then the 7th, 9th and so on.
					settings.tracking = analysed <= baseline
							|| (responseFrequency > 0 && (analysed - baseline) % responseFrequency == 0);
				} else {
					settings.tracking = false;
				}
			}
		}
		// Kept outside the lock, since the AtomicInteger stays exact under concurrent requests.
		if (settings.enabled) {
			processed.incrementAndGet();
		}
		return settings;
	}

	/**
	 * The number of requests analysed since the agent started.
	 */
	public static int processedCount() {
		return processed.get();
	}
}
