/*
 * Plain holder for a response's status code, status line text and body string, filled in by the
 * reporters and HTTP clients after reading a response; the code stays 0 until set.
 */
package com.telrenix.contrast.runtime.transport;

public class HttpResponseData {

    private String statusLine;
    private String body;
    private int statusCode;

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

}
