/*
 * Mutable holder for an outgoing TeamServer request: headers, raw body bytes, and two string
 * fields that HttpReportClient.send reads as the URL (method) and the HTTP verb (contentType).
 * Headers are kept in a HashSet, so adding an identical name/value pair twice keeps one copy,
 * while two different values under one name are both kept.
 */
package com.telrenix.contrast.runtime.transport;

import java.util.HashSet;
import java.util.Set;

/**
 * This class represents an HTTP request that is submitted to the TeamServer
 */
public class HttpRequestData {

    private Set<HttpHeader> headers = new HashSet<HttpHeader>();
    private byte[] body;
    private String contentType;
    private String method;

    public void addHeader(String name, String value) {
        this.headers.add(new HttpHeader(name, value));
    }

    public void addHeader(HttpHeader header) {
        this.headers.add(header);
    }

    public Set<HttpHeader> getHeaders() {
        return headers;
    }

    /**
     * Stores the caller's set itself, so later changes made through either reference are shared.
     */
    public void setHeaders(Set<HttpHeader> headers) {
        this.headers = headers;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Matches names exactly, case included; when one name has several values, which one is
     * returned depends on HashSet iteration order. Returns null when no name matches.
     */
    public String getHeader(String name) {
        for (HttpHeader header : getHeaders()) {
            String headerName = header.getName();
            String headerValue = header.getValue();
            if (headerName.equals(name)) {
                return headerValue;
            }
        }
        return null;
    }

}
