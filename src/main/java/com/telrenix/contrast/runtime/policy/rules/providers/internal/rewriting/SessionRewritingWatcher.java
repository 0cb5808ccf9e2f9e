/*
 * Checks each incoming request at its start and reports any whose URI contains a ;jsessionid
 * segment. The finding records the URI and, when the header is present, the Referer value.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.rewriting;

import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.policy.rules.providers.DoNothingHttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.ProviderUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class SessionRewritingWatcher extends DoNothingHttpWatcher {

	private static final String RULE_NAME = "session-rewriting";

	private static final String SESSION_PARAM = ";jsessionid";

	private static final String REFERER_HEADER = "Referer";

	@Override
	public void onRequestStart(HttpRequest req) {

		String uri = req.getUri();

		// This is a plain case-sensitive substring test, so ;JSESSIONID in upper case is not
		// matched.
		if (uri.contains(SESSION_PARAM)) {
			reportRewriting(uri, req.getHeader(REFERER_HEADER));
		}
	}

	private void reportRewriting(String uri, String referrer) {

		// The checksum covers only the rule name, so every finding from this rule carries the same
		// value whatever the URI.
		CRC32 crc = new CRC32();
		crc.update(RULE_NAME.getBytes());

		Map<String, String> details = new HashMap<String, String>();
		details.put("uri", uri);
		// When the header is absent, the referrer key is left out rather than stored with a null
		// value.
		if (referrer != null) {
			details.put("referrer", referrer);
		}

		ProviderUtil.reportFinding(RULE_NAME, details, crc.getValue());
	}
}
