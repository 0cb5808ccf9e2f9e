/*
 * Collects evidence about how a non-static response controls caching, and reports it when the
 * response lacks either no-cache or no-store. Header callbacks, and HTML chunks containing meta
 * tags, feed CacheHeaderEntry records into the findings set. The noCacheSeen and noStoreSeen flags
 * track which directives have appeared, and once both are true the header, chunk and end callbacks
 * return at once. onResponseEnd then emits a single finding that carries every entry as JSON,
 * keyed by a hash of the rule id and the normalized URL path. All state lives in instance fields
 * and carries across every callback on this watcher.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.caching;

import com.telrenix.contrast.com.google.gson.Gson;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.policy.rules.providers.DoNothingHttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.ProviderUtil;
import com.telrenix.contrast.runtime.util.SubstringCursor;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.UrlNormalizer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class CachingHeaderWatcher extends DoNothingHttpWatcher {

    @Override
    public boolean supports(HttpRequest request) {
        // don't check static content
        return !isStaticRequest(request);
    }
    
    @Override
    public void onDateHeaderSet(String name, long date) {
        // Header names are compared in lowercase, so "Expires" and "EXPIRES" both match; the date
        // is recorded as its raw long, e.g. 0 becomes "0".
        String lower = name.toLowerCase();
        if (EXPIRES_HEADER.equals(lower)) {
            addHeaderFinding(name, String.valueOf(date));
        }
    }

    /**
     * The entry's name is always the lowercase "expires" constant, whatever casing the name
     * argument had, and the value is stored at full length.
     */
    private void addHeaderFinding(String name, String value) {
        logger.debug("Found Expires header - {}", value);
        CacheHeaderEntry entry = new CacheHeaderEntry();
        entry.setType(HEADER_SOURCE);
        entry.setValue(value);
        entry.setName(EXPIRES_HEADER);
        findings.add(entry);
    }

    @Override
    public void onHeaderSet(String name, String value) {
        // Once both directives are known, every further header is ignored, including Expires.
        if (noCacheSeen && noStoreSeen) {
            return; // we're good
        }
        
        String lower = name.toLowerCase();
        if (EXPIRES_HEADER.equals(lower)) {
            addHeaderFinding(name, value);
        } else if (PRAGMA_HEADER.equals(lower)) {
            checkPragma(value);
        } else if (CACHE_CONTROL_HEADER.equals(lower)) {
            checkCacheControl(value);
        }
    }

    /**
     * Values are matched case-sensitively by substring. "no-store" sets noStoreSeen and adds an
     * abbreviated entry, then, lacking no-cache, also adds a full-length entry. "no-cache,
     * no-store" adds two abbreviated entries and sets both flags. "max-age=0" adds only the
     * full-length entry.
     */
    private void checkCacheControl(String value) {
        logger.debug("Found CC header - {}", value);
        if (StringUtil.isEmpty(value)) {
            return;
        }
        if (value.contains(NO_STORE_VALUE)) {
            noStoreSeen = true;
            addFinding(HEADER_SOURCE, CACHE_CONTROL_HEADER, value);
        }
        if (value.contains(NO_CACHE_VALUE)) {
            noCacheSeen = true;
            addFinding(HEADER_SOURCE, CACHE_CONTROL_HEADER, value);            
        } else {
            CacheHeaderEntry entry = new CacheHeaderEntry();
            entry.setType(HEADER_SOURCE);
            entry.setValue(value);
            entry.setName(CACHE_CONTROL_HEADER);
            findings.add(entry);
        }
    }

    private void checkPragma(String value) {
        logger.debug("Found Pragma header - {}", value);
        CacheHeaderEntry entry = new CacheHeaderEntry();
        entry.setType(HEADER_SOURCE);
        entry.setValue(value);
        entry.setName(PRAGMA_HEADER);
        findings.add(entry);
    }

    @Override
    public void onIntHeaderSet(String name, int value) {
        String lower = name.toLowerCase();
        if (EXPIRES_HEADER.equals(lower)) {
            addHeaderFinding(name, String.valueOf(value));
        }
    }

    @Override
    public void onChunkReceived(String chunk) {
        if (noCacheSeen && noStoreSeen) {
            return; // we're good
        }
        // Each occurrence of "<meta" in this chunk is examined separately, and only the text of
        // the current chunk is searched.
        SubstringCursor cursor = new SubstringCursor(chunk, "<meta");

        int idx;
        while ((idx = cursor.nextIndex()) != -1) {

            int idx2 = chunk.indexOf('>', idx);
            // A tag whose closing '>' is not in this chunk is skipped; idx2++ keeps the '>' inside
            // the substring.
            if (idx2 != -1) {
                idx2++;
                checkMetaTag(chunk.substring(idx, idx2));
            }
        }
    }
    
    private void checkMetaTag(String tag) {
        // The tag is checked only when both the http-equiv and content parameters are found.
        String header = extractParameter(tag, "http-equiv");
        if (header != null) {
            String value = extractParameter(tag, "content");
            if (value != null) {
                checkMetaHeader(tag, header, value);
            }
        }
    }

    private void checkMetaHeader(String tag, String header, String value) {
        // Header names match case-insensitively, but directive values are matched
        // case-sensitively.
        if (CACHE_CONTROL_HEADER.equalsIgnoreCase(header)) {
            boolean noCache = value.contains(NO_CACHE_VALUE);
            boolean noStore = value.contains(NO_STORE_VALUE);
            if (!noCache && !noStore) {
                return; // indeterminate
            }
            if (noCache && noStore) {
                // we're good - we saw all flags in one header
            } else {
                // check if this gives us a new capability that we didn't have before and flag it
                if (noCache && !noCacheSeen) {
                    // we've only got the no-store so far and this flag fixes that
                    addFinding(META_TAG_SOURCE, CACHE_CONTROL_HEADER, tag);
                } else if (noStore && !noStoreSeen) {
                    // we've only got the no cache so far and this flag fixes that
                    addFinding(META_TAG_SOURCE, CACHE_CONTROL_HEADER, tag);
                }
            }
            // The flags are updated after the finding check, so that check sees the state from
            // before this tag. Example: an earlier no-store header sets noStoreSeen, then a meta
            // tag with no-cache adds a finding, and both flags become true, so later callbacks
            // return early.
            noCacheSeen = noCacheSeen || noCache;
            noStoreSeen = noStoreSeen || noStore;
        } else if (PRAGMA_HEADER.equalsIgnoreCase(header)) {          
            if (value.contains(NO_CACHE_VALUE) || value.contains(NO_STORE_VALUE)){
                CacheHeaderEntry entry = new CacheHeaderEntry();
                entry.setType(META_TAG_SOURCE);
                entry.setName(PRAGMA_HEADER);
                entry.setValue(tag);
                findings.add(entry);
            }
        } else if (EXPIRES_HEADER.equalsIgnoreCase(header)) {
            // Any Expires meta tag is recorded, whatever its content.
            CacheHeaderEntry entry = new CacheHeaderEntry();
            entry.setType(META_TAG_SOURCE);
            entry.setName(EXPIRES_HEADER);
            entry.setValue(tag);
            findings.add(entry);
        }
    }

    /**
     * Cache-Control findings from headers and meta tags go through here, and they are the only
     * entries whose value is cut with a limit of 100; the other builders store values as given.
     */
    private void addFinding(String type, String name, String value) {
        CacheHeaderEntry entry = new CacheHeaderEntry();
        entry.setType(type);
        entry.setValue(StringUtil.abbreviate(value, 100)); // need to limit the length
        entry.setName(name);
        findings.add(entry);
    }

    @Override
    public void onResponseEnd(HttpRequest request, HttpResponse response) {
        // && binds tighter than ||, so this returns when both flags are set or when there is no
        // response at all.
        if (noCacheSeen && noStoreSeen || response == null) {
            return; // we're good
        }

        String contentType = response.getContentType();
        // A null or static content type skips reporting and only logs.
        if (contentType != null && !isStaticContentType(contentType)) {
            // The hash covers the rule id and then the normalized path, over default-charset
            // bytes. Responses whose URIs normalize to the same path therefore share one
            // signature, whatever their findings.
            CRC32 crc = new CRC32();
            crc.update(RULE_ID.getBytes());
            String norm = UrlNormalizer.normalizeUrlPath(request.getUri());
            crc.update(norm.getBytes());
            long sigHash = crc.getValue();

            Map<String, String> props = new HashMap<>();
            // The whole set is serialized, and it may be empty: a page with no cache headers at
            // all still reports "[]".
            props.put("data", gson.toJson(findings));
            ProviderUtil.reportFinding(RULE_ID, null/* summary */, sigHash, props);
        } else {
            logger.debug("Ignoring content type check for {}", contentType);
        }
    }

    /**
     * Gson writes this as a JSON array of objects with type, name and value.
     */
    Set<CacheHeaderEntry> findings = new HashSet<>();
    /**
     * Set by a Cache-Control header or meta tag that contains the directive; when both flags are
     * true, every watcher callback short-circuits.
     */
    boolean noStoreSeen;
    boolean noCacheSeen;

    private static final String EXPIRES_HEADER = "expires";
    private static final String PRAGMA_HEADER = "pragma";
    private static final String CACHE_CONTROL_HEADER = "cache-control";
    private static final String NO_CACHE_VALUE = "no-cache";
    private static final String NO_STORE_VALUE = "no-store";
    private static final String HEADER_SOURCE = "Header";
    static final String META_TAG_SOURCE = "META tag";

    private static final Gson gson = new Gson();
    private static final Logger logger = LoggerFactory.getLogger(CachingHeaderWatcher.class);
    private static final String RULE_ID = "cache-controls-missing";
}
