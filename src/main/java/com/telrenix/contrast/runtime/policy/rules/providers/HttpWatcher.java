package com.telrenix.contrast.runtime.policy.rules.providers;

import com.telrenix.contrast.org.apache.commons.lang.StringUtils;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.util.StringUtil;

/**
 * HttpWatcher is used for inspecting HTTP
 * interaction in order to provide security analysis
 * around HTTP responses.
 */
@DontObfuscate
public abstract class HttpWatcher {

    /**
     * Called when an HTTP request has begun.
     *
     * @param request
     */
    public abstract void onRequestStart(HttpRequest request);

    /**
     * Called as chunks of responses are received.
     * @param chunk
     */
    public abstract void onChunkReceived(String chunk);

    /**
     * Called when cookies are added to the response.
     *
     * @param cookie
     * @param value
     */
    public abstract void onCookieAdded(String cookie, String value);

    /**
     * Called when an arbitrary header is added to the response.
     *
     * @param name
     * @param value
     */
    public abstract void onHeaderSet(String name, String value);

    /**
     * Called when a header with date semantics is added
     * to the response.
     *
     * @param name
     * @param value
     */
    public abstract void onDateHeaderSet(String name, long value);

    /**
     * Called when an int header is added to the response.
     * @param name
     * @param value
     */
    public abstract void onIntHeaderSet(String name, int value);

    /**
     * Called when the HTTP response is complete.
     *
     * @param request
     * @param response
     */
    public abstract void onResponseEnd(HttpRequest request, HttpResponse response);

    /**
     * Called to check if the watcher should watch requests.
     *
     * @param request
     */
    public abstract boolean supports(HttpRequest request);

    /**
     * contentType must be non-null. The checks are case-sensitive prefix matches, so trailing
     * parameters such as "; charset=..." do not matter.
     */
    protected boolean isStaticContentType(String contentType) {
        if (contentType.startsWith("image/")) {
            return true;
        }
        if (contentType.startsWith("text/css")) {
            return true;
        }
        if (contentType.startsWith("text/javascript")) {
            return true;
        }

        return false;
    }

    protected boolean isJsonContentType(String contentType) {
        if (contentType.startsWith("application/json")) {
            return true;
        }

        return false;
    }

    protected boolean isStaticRequest(HttpRequest request) {
        String uri = request.getUri();

        // strip path parameters (everything from the first ';')
        int idx = uri.indexOf(';');
        if (idx != -1) {
            uri = uri.substring(0, idx);
        }

        if (StringUtil.endsWithAny(staticExtensions, uri.toLowerCase())) {
            return true;
        }

        String[] accepts = request.getHeaders().get("Accept");
        if (accepts != null && accepts.length >= 1 && !accepts[0].startsWith("*/*")) {
            String contentType = accepts[0];
            return isStaticContentType(contentType);
        }

        return false;
    }

    protected String extractParameter(String contentType, String param) {
        // The value starts right after "param=". For "text/html; charset=UTF-8" and "charset", the
        // value starts at idx + 8 and gives "UTF-8". The match ignores case.
        int idx = StringUtils.indexOfIgnoreCase(contentType, param + "=");
        if (idx == -1) {
            return null;
        }

        // now we have to form the string appropriately
        return extractValue(contentType, idx + param.length() + 1);
    }

    /**
     * Extracts the parameter value beginning at index i.
     *
     * @return a newly created String.
     */
    String extractValue(String contentType, int i) {
        // A string ending in "param=" has no value.
        if (i >= contentType.length()) {
            return null;
        }
        char c = contentType.charAt(i);
        if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            // Whitespace right after "=" means there is no value.
            return null;
        }

        // 0 means unquoted, so the value ends at the first whitespace or ';'. A quoted value ends at its
        // matching quote, or at the end of the string if it is never closed. "boundary=\"a b\""
        // gives "a b".
        char terminator = 0;
        if (c == '\'') {
            terminator = '\'';
            i += 1;
        }
        else if (c == '"') {
            terminator = '"';
            i += 1;
        }

        // Capacity is only a sizing hint.
        StringBuilder sb = new StringBuilder(contentType.length() / 2);
        for (int j = i; j < contentType.length(); j++) {
            char parameterValue = contentType.charAt(j);
            if (terminator == '\'' && parameterValue == '\'') {
                break;
            }
            else if (terminator == '"' && parameterValue == '"') {
                break;
            }
            else if (terminator == 0 && (Character.isWhitespace(parameterValue) || parameterValue == ';')) {
                break;
            }

            sb.append(parameterValue);
        }

        return sb.toString();
    }

    private final static String[] staticExtensions = {
        ".js",
        ".css",
        ".jpg",
        ".gif",
        ".png",
        ".ico",
        ".woff",
        ".svg",
        ".pdf"
    };

}
