package com.telrenix.contrast.runtime.policy.rules.providers;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.util.SubstringCursor;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Watches HTTP response output on non static pages to find <form> tags
 * that match the criteria of the subclass, and reports them as findings.
 *
 */
public abstract class FormTagWatcher extends DoNothingHttpWatcher {

    @Override
    public boolean supports(HttpRequest request) {
        // Static resources such as scripts, styles and images are never scanned.
        return !isStaticRequest(request);
    }

    @Override
    public void onChunkReceived(String chunk) {
        logger.trace("Scanning for vulnerable form tags for {}", this.getClass().getName());

        SubstringCursor cursor = new SubstringCursor(chunk, "<form");

        int formStartTag;
        int formLastTag = -1;
        while ((formStartTag = cursor.nextIndex()) != -1) {
            // A tag whose ">" is not in this chunk is skipped. Each chunk is scanned on its own,
            // so a tag split across chunks is not seen.
            int formEndTag = chunk.indexOf('>', formStartTag);
            if (formEndTag == -1) {
                continue;
            }

            // we need to check that the immediate character following <form is not part of a valid tag body
            // e.g. <formats> will match here
            char c = chunk.charAt(formStartTag + 5);
            if (!isTagDelimiter(c)) {
                continue;
            }

            // Includes the closing ">".
            String formTag = chunk.substring(formStartTag, formEndTag + 1);
            if (isVulnerableForm(formTag)) {
                // The whole chunk is sent as html, with offsets marking this tag.
                Map<String, String> properties = buildFormProperties(chunk, formStartTag, formEndTag);
                reportFinding(properties);
            }
        }
    }

    /**
     * Given an opening form tag, it should return if it matches
     * the criteria the watcher cares about for reporting.
     *
     * We assume the form tag is of the form `<form ...>`.
     */
    protected abstract boolean isVulnerableForm(String formBody);

    protected abstract String getRuleId();

    boolean isTagDelimiter(char c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '>';
    }

    /**
     * Reports finding to the Contrast backend.
     * Subclasses may override this method to add any additional properties
     * prior to the finding being submitted.
     */
    protected void reportFinding(Map<String, String> properties) {
        CRC32 crc = new CRC32();
        String ruleId = getRuleId();
        // The hash covers the rule id, then the normalized URI. Every vulnerable form on one URI
        // therefore gets the same hash. getBytes uses the platform charset.
        crc.update(ruleId.getBytes());

        HttpRequest currentRequest = httpManager.currentRequest();
        crc.update(currentRequest.getNormalizedUri().getBytes());

        ProviderUtil.reportFinding(ruleId, properties, crc.getValue());

        // Recorded per request and watcher class.
        httpManager.getResponseFindingCache().addFinding(currentRequest, this.getClass());
    }
    
    /**
     * Helper method to take some text and the beginning and end of what we're marking, then return a map
     * with start, end, and html. Carriage returns are removed from the html and the start and end
     * are adjusted to match.
     * 
     * @param html the text from the HTTP response
     * @param start where we want to mark
     * @param end  we want to mark
     */
    Map<String, String> buildFormProperties(String html, int start, int end) {
        // start is the index of "<form" and end is the index of ">". The returned end is
        // exclusive. Example: html "x\r\n<form>", start 3, end 8. One return lies before start,
        // giving start 2 and end 8 in "x\n<form>".
        Map<String, String> properties = new HashMap<>();
        
        // Counted over the whole html to choose the fast path, which leaves offsets unchanged.
        int carriageReturns = StringUtil.countChar(html, '\r', 0, html.length());
        if (carriageReturns == 0) {
            properties.put("html", html);
            properties.put("start", String.valueOf(start));
            properties.put("end", String.valueOf(end + 1)); // end is exclusive
        } else { // We have to take out the offending carriage returns and move our start and end variables
            int returnsBeforeWindow = 0;
            int returnsInWindow = 0;
            StringBuilder noReturns = new StringBuilder(html.length());
            for (int i=0; i < start; i += 1) { // First the stuff before the window where we're marking up issues
                final char c = html.charAt(i);
                if (c != '\r') {  
                    noReturns.append(c);
                } else {
                    returnsBeforeWindow += 1;
                }
            }
            // The loop stops before end, so the ">" itself is copied by the loop below.
            for (int i=start; i < end; i += 1) { // The stuff inside the window (our marked issue)
                final char c = html.charAt(i);
                if (c != '\r') {  
                    noReturns.append(c);
                } else {
                    returnsInWindow += 1;
                }
            }
            
            // Copy over rest of the buffer
            for (int i=end; i < html.length(); i += 1) { 
                noReturns.append(html.charAt(i));
            }
            
            properties.put("html", noReturns.toString());
            
            // The indices where the rule was found need to be updated to reflect where the flagged text (i.e. form tag)
            // is situated when we take out all of the carriage returns
            int startPrime = start - returnsBeforeWindow; 
            int endPrime = end + 1 - (returnsBeforeWindow + returnsInWindow);
            
            properties.put("start", String.valueOf(startPrime));
            properties.put("end", String.valueOf(endPrime));
        }
        
        return properties;
    }

    protected final static HttpManager httpManager = HttpManager.get();

    private final static Logger logger = LoggerFactory.getLogger(FormTagWatcher.class);
}
