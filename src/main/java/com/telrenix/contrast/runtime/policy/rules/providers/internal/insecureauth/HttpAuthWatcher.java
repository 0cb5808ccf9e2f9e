/*
 * Inspects each request's Authorization header at request start and reports a finding when the
 * header begins with the Basic or Digest scheme. onRequestStart picks the scheme, and the matching
 * handler builds a message holding only the header name and scheme. reportInsecureAuth then hashes
 * the rule ID plus the scheme before reporting.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.insecureauth;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.policy.rules.providers.DoNothingHttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.ProviderUtil;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.util.zip.CRC32;

/**
 * Checks for HTTP Basic or Digest Authentication that is being used.
 */
public class HttpAuthWatcher extends DoNothingHttpWatcher {
	
	private static final String BASIC_SCHEME = "Basic";

	private static final String DIGEST_SCHEME = "Digest";

    private static final String AUTHORIZATION_HEADER = "Authorization";

    private static final String RULE_ID = "insecure-auth-protocol";

    private static final Logger LOG = LoggerFactory.getLogger(HttpAuthWatcher.class);
    
	@Override
	public void onRequestStart(HttpRequest request) {
		String auth = request.getHeader(AUTHORIZATION_HEADER);
		if (StringUtil.isEmpty(auth)) {
			return;
		}
		// The prefix test is case-sensitive and checks Basic before Digest, so headers such as
		// "basic abc" or "Bearer x" report nothing.
		if (auth.startsWith(BASIC_SCHEME)) {
			LOG.debug("Found Authorization Basic header");
			handleBasicHeader(auth);
		}
		else if (auth.startsWith(DIGEST_SCHEME)) {
			LOG.debug("Found Authorization Digest header");
			handleDigestHeader(auth);
		}
	}

	private void handleDigestHeader(String auth) {
		// report only the "Authorization: Digest" part, never the rest of the header value
		reportInsecureAuth(DIGEST_SCHEME, AUTHORIZATION_HEADER + ": " + DIGEST_SCHEME);
	}

	private void handleBasicHeader(String auth) {
		// report only the "Authorization: Basic" part, never the rest of the header value
		reportInsecureAuth(BASIC_SCHEME, AUTHORIZATION_HEADER + ": " + BASIC_SCHEME);
	}

	private void reportInsecureAuth(String authScheme, String msg) {
		CRC32 crc = new CRC32();
		crc.update(RULE_ID.getBytes());
		// Because the hash mixes only the rule ID and the scheme, every Basic request yields one
		// value and every Digest request another, regardless of user or URL.
		crc.update(authScheme.getBytes());
		long hash = crc.getValue();
		ProviderUtil.reportFinding(RULE_ID, msg, hash);
	}
}
