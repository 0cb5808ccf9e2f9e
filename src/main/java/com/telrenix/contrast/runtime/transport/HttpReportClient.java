/*
 * Turns an HttpRequestData into an Apache HttpClient request, sends it with the pooled client
 * inherited from TeamServerHttpClient, and copies the status and body into an HttpResponseData.
 * The request's method field carries the target URL and its content-type field carries the HTTP
 * verb, which is how StartupMessageBuilder fills them. send adds the XML content type, report
 * hash, API key, server identity and optional basic credentials, then the request's own headers,
 * and gzips bodies over 3000 bytes. The connection is released in a finally block whether the send
 * succeeds or throws.
 */
package com.telrenix.contrast.runtime.transport;

import com.telrenix.contrast.org.apache.commons.codec.binary.Base64;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.http.HttpEntityEnclosingRequest;
import com.telrenix.contrast.org.apache.http.HttpResponse;
import com.telrenix.contrast.org.apache.http.client.methods.HttpDelete;
import com.telrenix.contrast.org.apache.http.client.methods.HttpGet;
import com.telrenix.contrast.org.apache.http.client.methods.HttpHead;
import com.telrenix.contrast.org.apache.http.client.methods.HttpPost;
import com.telrenix.contrast.org.apache.http.client.methods.HttpPut;
import com.telrenix.contrast.org.apache.http.client.methods.HttpRequestBase;
import com.telrenix.contrast.org.apache.http.entity.ByteArrayEntity;
import com.telrenix.contrast.org.apache.http.util.EntityUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.container.ServerDetector;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Handles making reports of various types to the TeamServer. Uses HttpRequestData to configure
 * the body and headers of the report.
 */
public class HttpReportClient extends TeamServerHttpClient {

    private static final String REPORT_HASH_HEADER = "Report-Hash";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String XML_CONTENT_TYPE = "text/xml; charset=utf-8";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String SERVER_PATH_HEADER = "Server-Path";
    private static final String SERVER_TYPE_HEADER = "Server-Type";
    private static final String SERVER_NAME_HEADER = "Server-Name";
    private static final String API_KEY_HEADER = "API-Key";
    private static final String ENCODING_HEADER = "X-Contrast-Encoding";
    private static final String GZIP_ENCODING = "gzip";
    /**
     * The comparison is strict: a 3000-byte body is sent as is, while a 3001-byte body is
     * compressed and flagged with the encoding header.
     */
    private static final int GZIP_THRESHOLD = 3000; // size above which report is gzipped

    /**
     * Sends a report to the TeamServer by:
     * <ul>
     * <li>Creating the request for the given HTTP method</li>
     * <li>Setting the headers consumed by the TeamServer</li>
     * <li>Sending the request, gzipping large bodies</li>
     * <li>Releasing the connection after the send</li>
     * </ul>
     * 
     * @param request to send to TeamServer
     * @return HttpResponseData containing the response code and body
     * @throws IOException
     */
    public HttpResponseData send(HttpRequestData request) throws IOException {
        // The URL comes from getMethod and the verb from getContentType, so callers must fill them
        // that way, for example setContentType("PUT") together with setMethod(helloUrl).
        String url = request.getMethod();
        String httpMethod = request.getContentType();
        String reportHash = request.getHeader(REPORT_HASH_HEADER);
        LOG.debug("Sending " + url + "[method=" + httpMethod + "]");
        HttpRequestBase httpProtocolReq = null;
        ContrastConfig config = Contrast.currentConfig();
        byte[] gzippedBody = null;
        // Compression is decided before the verb is checked, so a large GET or DELETE still gets
        // the encoding header even though only PUT and POST attach an entity.
        boolean useGzip = request.getBody().length > GZIP_THRESHOLD;
        if (useGzip) {
            gzippedBody = gzip(request.getBody());
        }
        if ("PUT".equalsIgnoreCase(httpMethod)) {
            httpProtocolReq = new HttpPut(url);
        } else if ("POST".equalsIgnoreCase(httpMethod)) {
            httpProtocolReq = new HttpPost(url);
        } else if ("GET".equalsIgnoreCase(httpMethod)) {
            httpProtocolReq = new HttpGet(url);
        } else if ("HEAD".equalsIgnoreCase(httpMethod)) {
            httpProtocolReq = new HttpHead(url);
        } else if ("DELETE".equalsIgnoreCase(httpMethod)) {
            httpProtocolReq = new HttpDelete(url);
        } else {
            throw new IllegalArgumentException("Unknown method '" + httpMethod + "'");
        }
        // These headers are required for all XML messages
        httpProtocolReq.setHeader(CONTENT_TYPE_HEADER, XML_CONTENT_TYPE);
        // reportHash is null when the request has no Report-Hash entry.
        httpProtocolReq.setHeader(REPORT_HASH_HEADER, reportHash);
        String apiKey = getApiKey(config);
        httpProtocolReq.setHeader(API_KEY_HEADER, apiKey);
        ServerDetector sd = null;
        ContrastEngine instance = ContrastEngine.instance();
        // Uses the running engine's server detector and runs a new detection only when no engine
        // instance exists.
        if (instance != null) {
            sd = instance.getServerType();
        } else {
            sd = ServerDetector.detect();
        }
        httpProtocolReq.setHeader(SERVER_PATH_HEADER, sd.getInstallDir());
        httpProtocolReq.setHeader(SERVER_NAME_HEADER, sd.getServerName());
        httpProtocolReq.setHeader(SERVER_TYPE_HEADER, sd.getTarget().getId());
        // Using basic authentication with the user name and user key, if using user-based config
        if (config.isUserBasedConfig()) {
            // The header value is the Base64 of userId:userKey; for example, user a with key b
            // encodes "a:b". It is added only for user-based configs.
            String auth = config.getUserId() + ":" + config.getUserKey();
            httpProtocolReq.setHeader(AUTHORIZATION_HEADER,
                    Base64.encodeBase64String(auth.getBytes()));
        }
        if (useGzip) {
            httpProtocolReq.setHeader(ENCODING_HEADER, GZIP_ENCODING);
        }
        // Optional headers
        for (HttpHeader header : request.getHeaders()) {
            httpProtocolReq.setHeader(header.getName(), header.getValue());
        }
        try {
            // Only PUT and POST carry a body; the other verbs are sent without one.
            if (httpProtocolReq instanceof HttpPut || httpProtocolReq instanceof HttpPost) {
                HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) httpProtocolReq;
                if (useGzip) {
                    entityRequest.setEntity(new ByteArrayEntity(gzippedBody));
                } else {
                    entityRequest.setEntity(new ByteArrayEntity(request.getBody()));
                }
            }
            LOG.debug("Executing request/reading response...");
            HttpResponse response = httpClient.execute(httpProtocolReq);
            LOG.debug("Successfully read response: "
                    + response.getStatusLine().getStatusCode());
            // Some responses have no body
            String body = "";
            if (response.getEntity() != null) {
                body = EntityUtils.toString(response.getEntity());
            }
            HttpResponseData httpResponse = new HttpResponseData();
            httpResponse.setStatusCode(response.getStatusLine().getStatusCode());
            httpResponse.setStatusLine(response.getStatusLine().toString());
            httpResponse.setBody(body);
            return httpResponse;
        } finally {
            // Runs after the body has been read, returning the connection to the pool so later
            // sends can reuse it.
            if (httpProtocolReq != null) {
                httpProtocolReq.releaseConnection();
            }
        }
    }

    /**
     * Returns the configured global key, or null when the key is null or empty.
     */
    private String getApiKey(ContrastConfig config) {
        if (!StringUtil.isEmpty(config.getGlobalKey())) {
            return config.getGlobalKey();
        }
        return null;
    }

    /**
     * The GZIP stream must be closed before the buffer is read, because closing writes the
     * remaining compressed data and the trailer; closing the byte array stream leaves its contents
     * intact.
     */
    private byte[] gzip(byte[] body) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        GZIPOutputStream zipperStream = new GZIPOutputStream(output);
        zipperStream.write(body);
        IOUtils.closeQuietly(zipperStream);
        IOUtils.closeQuietly(output);
        return output.toByteArray();
    }

    private static final Logger LOG = Logger.getLogger(HttpReportClient.class);
}
