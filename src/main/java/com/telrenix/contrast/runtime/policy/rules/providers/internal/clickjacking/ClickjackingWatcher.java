package com.telrenix.contrast.runtime.policy.rules.providers.internal.clickjacking;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.policy.rules.providers.DoNothingHttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.ProviderUtil;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.UrlNormalizer;

import java.util.zip.CRC32;

/**
 * Checks for explicit absence of code or an HTTP header that can reasonably 
 * frame-break a page (c.f. a Javascript "frame buster")
 *
 * This is not a complete list and can even have false positives.
 */
public class ClickjackingWatcher extends DoNothingHttpWatcher {
    
	/**
	 * Either flag being true stops onResponseEnd from reporting; nothing in this class sets them
	 * back to false.
	 */
	private boolean frameOptionsSet = false;
    private boolean frameBreakerFound = false;

    // allowed X-FRAME-OPTIONS header values
    private static final String[] ALLOWED_FRAME_OPTIONS = new String[] { "deny", "sameorigin" };

    // common framebreaker patterns. We want to ignore whitespace (including newlines).
    // NB: these should already be lower case
    private static final String[] FRAME_BREAKER_PATTERNS = new String[] {
        "top==self", "top===self", "top.location!=self.location" };

    private static final String RULE_ID = "clickjacking-control-missing";

    private static final Logger LOG = LoggerFactory.getLogger(ClickjackingWatcher.class);

	/**
	 * Manual driver: a SAMEORIGIN header, plus a chunk whose "top == self" matches "top==self"
	 * once whitespace is ignored.
	 */
	public static void main(String[] args) {
		ClickjackingWatcher watcher = new ClickjackingWatcher();
		watcher.onHeaderSet("X-FRAME-OPTIONS", "SAMEORIGIN");
		watcher.onChunkReceived("<html><head><title>ClickJackingTest</title><script>" +
				"if(top == self){}" +
				"</script></head><body><h1>Clickjacking Test</h1></body></html>");
	}

	@Override
    public boolean supports(HttpRequest request) {
        // Static requests are left out of this rule entirely.
        return !isStaticRequest(request);
    }

	@Override
	public void onHeaderSet(String name, String value) {
        // A header with a null name or value is ignored.
        if (name == null || value == null) {
            return;
        }
        String nameLower = name.toLowerCase();
        String valueLower = value.toLowerCase();
        if (nameLower.equalsIgnoreCase("x-frame-options")) {
            if (StringUtil.contains(ALLOWED_FRAME_OPTIONS, valueLower)) {
            	frameOptionsSet = true;
                LOG.debug("Found framebreaking header w/ value of: " + valueLower);
            }
        }
	}

	/**
	 * check each chunk for the magic javascript
	 */
	@Override
	public void onChunkReceived(String chunk) {
		// Once a chunk has matched, later chunks are not scanned. Each chunk is checked on its
		// own, so a pattern split across two chunks does not match.
		if (frameBreakerFound) {
			return;
		}
		frameBreakerFound = containsFrameBreaker(chunk);
		if (frameBreakerFound) {
			LOG.debug("Found framebreaking code in chunk: {}", chunk);
		}
	}
    
    /**
     * Checks for clickjacking code and report if it's missing
     */
	@Override
	public void onResponseEnd(HttpRequest request, HttpResponse response) {
		// Any framebreaking evidence, or no response at all, means nothing to report.
		if (frameBreakerFound || frameOptionsSet || response == null) {
			return;
		}
		String contentType = response.getContentType();
		// skip reporting only for static or json content types
		if (contentType == null || (!isStaticContentType(contentType) && !isJsonContentType(contentType))) {
		    // Hash of rule id plus normalized path gives one finding key per page path, so
		    // repeated responses for that path produce the same key.
		    CRC32 crc = new CRC32();
		    crc.update(RULE_ID.getBytes());
		    String uri = UrlNormalizer.normalizeUrlPath(request.getUri());
		    crc.update(uri.getBytes());
		    long hash = crc.getValue();
			ProviderUtil.reportFinding(RULE_ID, null, hash, null);
		}
		else {
		    LOG.debug("Ignoring content type check for " + contentType);
		}
	}
	
    /**
     * True if any pattern appears in the chunk with whitespace ignored; false for a chunk with
     * none of them.
     */
    boolean containsFrameBreaker(String chunk) {
    	for (String pattern : FRAME_BREAKER_PATTERNS) {
			if (StringUtil.containsIgnoringWhitespace(chunk, pattern)) {
				return true;
			}
		}
		return false;
	}
}
