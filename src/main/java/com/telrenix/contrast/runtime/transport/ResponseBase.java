/*
 * Response value object whose constructor and setters are protected, so only subclasses or classes
 * in this package fill it. Headers are kept as an ordered list and the body as bytes, which start
 * as a shared constant rather than null.
 */
package com.telrenix.contrast.runtime.transport;

import com.telrenix.contrast.runtime.util.ObjectShare;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the response from an HTTP request. This is
 * a simplification of the response to ensure no Apache class leakage.
 */
public class ResponseBase {

    private List<HttpHeader> headers = new ArrayList<HttpHeader>();
    private byte[] body = ObjectShare.EMPTY_BYTE_ARRAY;
    private int statusCode;
    private String statusLine;

    protected ResponseBase() {
        // Hidden constructor
    }

    public int getStatusCode() {
        return statusCode;
    }

    protected void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Decodes with the platform default charset, so non-ASCII bodies can read differently on JVMs
     * with different defaults.
     */
    public String getBodyText() {
        return new String(this.body);
    }

    protected void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Returns the first header in list order whose name matches exactly, case included, or null
     * when none matches.
     */
    public String getHeader(String name) {
        for (HttpHeader header : headers) {
            if (header.getName().equals(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    protected void setHeaders(List<HttpHeader> headers) {
        this.headers = headers;
    }

    public String getStatusLine() {
        return statusLine;
    }

    protected void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }
}
